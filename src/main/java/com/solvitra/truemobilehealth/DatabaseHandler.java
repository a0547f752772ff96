/*
 * Stores the server's locations, moods, support contacts, conversations and messages in SQLite.
 * getInstance gives out one helper per application context. Most writes replace rows on a key
 * conflict, but the support network is deleted and refilled as a whole. Reads open a cursor in
 * try-with-resources and map columns by position to model constructors, so the SELECT order and
 * the constructor order must match. The schema is at version 1, and onUpgrade drops and recreates
 * all five tables, so stored data does not survive a version change.
 */
package com.solvitra.truemobilehealth;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvitra.truemobilehealth.inbox.Conversation;
import com.solvitra.truemobilehealth.inbox.Message;
import com.solvitra.truemobilehealth.journey.LocationModel;
import com.solvitra.truemobilehealth.support.SupportContact;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's local store: locations, moods, the support network, conversations and messages.
 * One instance per application context.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Read and written only inside the synchronized getInstance.
     */
    private static DatabaseHandler instance;
    private final Context context;

    public static synchronized DatabaseHandler getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Any context is reduced to its application context, so no Activity is held. The instance
        // is rebuilt only when that context is a different object, compared by reference.
        if (instance == null || instance.context != app) {
            instance = new DatabaseHandler(app);
        }
        return instance;
    }

    private DatabaseHandler(Context context) {
        // The database file is truemobilehealth.db with the default cursor factory; raising the
        // version from 1 runs onUpgrade.
        super(context, "truemobilehealth.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This table has no primary key. The UNIQUE row_id is what CONFLICT_REPLACE in
        // addLocations matches on.
        db.execSQL("CREATE TABLE locations (row_id INTEGER UNIQUE, id INTEGER, client_id INTEGER, name TEXT,"
                + " latitude REAL, longitude REAL, address TEXT, date TEXT, types TEXT)");
        // Because id is the primary key, addMood's replace overwrites the mood with the same id.
        db.execSQL("CREATE TABLE moods (id INTEGER PRIMARY KEY, type INTEGER, location_id INTEGER, date TEXT)");
        // This table has no key, so rows are only ever replaced by addSupportNetwork's delete-all.
        db.execSQL("CREATE TABLE support_network (id INTEGER, first_name TEXT, last_name TEXT, category TEXT,"
                + " phone TEXT, email TEXT, sort_order INTEGER)");
        // Because id is the primary key, insertConversation overwrites the conversation with the
        // same id.
        db.execSQL("CREATE TABLE conversations (id INTEGER PRIMARY KEY, client_id INTEGER, coach_id INTEGER,"
                + " coach_name TEXT, coach_phone TEXT, last_message_id INTEGER, updated_at TEXT)");
        // read holds 0 or 1; insertMessage and markMessagesRead only ever set it one way, from 0
        // to 1.
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY, conversation_id INTEGER, body TEXT,"
                + " sender_type TEXT, service_type TEXT, time TEXT, read INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table is dropped, so all local data is lost whenever the version changes.
        for (String table : new String[]{"locations", "moods", "support_network", "conversations", "messages"}) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    // region Locations
    public void addLocations(List<LocationModel> locations) {
        SQLiteDatabase db = getWritableDatabase();
        // The inserts share one transaction. If an exception escapes the loop, endTransaction runs
        // without setTransactionSuccessful and none of the rows are kept.
        db.beginTransaction();
        try {
            for (LocationModel l : locations) {
                ContentValues v = new ContentValues();
                v.put("row_id", l.getRowId());
                v.put("id", l.getId());
                v.put("client_id", l.getClientId());
                v.put("name", l.getName());
                v.put("latitude", l.getLatitude());
                v.put("longitude", l.getLongitude());
                v.put("address", l.getAddress());
                v.put("date", l.getDate());
                v.put("types", l.getTypes());
                // A replace deletes the clashing row and inserts a new one, which gets a new
                // implicit rowid and so moves to the end in getLocations.
                db.insertWithOnConflict("locations", null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Deletes the rows of killedAt's day ("yyyy-MM-dd H:mm": the day is the text before the space). */
    public void deleteLocations(String killedAt) {
        // For "D T" the day is "D"; with no space, the whole string is taken as the day.
        int space = killedAt.indexOf(' ');
        String day = space < 0 ? killedAt : killedAt.substring(0, space);
        // The pattern "D %" needs a space after the day, so a row whose date is exactly "D", with
        // no time, is not deleted.
        getWritableDatabase().delete("locations", "date LIKE ?", new String[]{day + " %"});
    }

    /** All stored locations in the order they were stored. */
    public List<LocationModel> getLocations() {
        List<LocationModel> list = new ArrayList<>();
        // rowid is SQLite's implicit row number, so this is insertion order, and a replaced row
        // counts as newly inserted.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT row_id, id, client_id, name, latitude, longitude,"
                + " address, date, types FROM locations ORDER BY rowid", null)) {
            while (c.moveToNext()) {
                // Column indexes follow the SELECT list; reordering either one breaks the mapping.
                list.add(new LocationModel(c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3), c.getDouble(4),
                        c.getDouble(5), c.getString(6), c.getString(7), c.getString(8)));
            }
        }
        return list;
    }
    // endregion

    // region Moods
    public void addMoods(List<Mood> moods) {
        SQLiteDatabase db = getWritableDatabase();
        // addMood calls getWritableDatabase again, and SQLiteOpenHelper returns the same open
        // database, so every insert joins this transaction.
        db.beginTransaction();
        try {
            for (Mood mood : moods) {
                addMood(mood);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Stores the mood, replacing one with the same id. */
    public void addMood(Mood mood) {
        ContentValues v = new ContentValues();
        v.put("id", mood.getId());
        v.put("type", mood.getType());
        v.put("location_id", mood.getLocationId());
        v.put("date", mood.getDate());
        getWritableDatabase().insertWithOnConflict("moods", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** All stored moods, oldest first. */
    public List<Mood> getMoods() {
        List<Mood> list = new ArrayList<>();
        // The dates are compared as text, so oldest-first holds only if the stored date strings
        // sort as text in time order.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, type, location_id, date FROM moods ORDER BY date", null)) {
            while (c.moveToNext()) {
                list.add(new Mood(c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3)));
            }
        }
        return list;
    }
    // endregion

    // region Support network
    /** Replaces the stored support network with this list. A null list throws NullPointerException. */
    public void addSupportNetwork(List<SupportContact> contacts) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The delete and the inserts commit together; a failure partway leaves the old list in
            // place.
            db.delete("support_network", null, null);
            for (SupportContact s : contacts) {
                ContentValues v = new ContentValues();
                v.put("id", s.getId());
                v.put("first_name", s.getFirstName());
                v.put("last_name", s.getLastName());
                v.put("category", s.getCategory());
                v.put("phone", s.getPhone());
                v.put("email", s.getEmail());
                v.put("sort_order", s.getOrder());
                db.insert("support_network", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<SupportContact> getSupportNetwork() {
        List<SupportContact> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, first_name, last_name, category, phone, email,"
                + " sort_order FROM support_network ORDER BY sort_order", null)) {
            while (c.moveToNext()) {
                list.add(new SupportContact(c.getInt(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getString(5), c.getInt(6)));
            }
        }
        return list;
    }
    // endregion

    // region Conversations and messages
    /** Stores the conversation, replacing the one with the same id. */
    public void insertConversation(Conversation conversation) {
        ContentValues v = new ContentValues();
        v.put("id", conversation.getId());
        v.put("client_id", conversation.getClientId());
        v.put("coach_id", conversation.getCoachId());
        v.put("coach_name", conversation.getCoachName());
        v.put("coach_phone", conversation.getCoachPhone());
        v.put("last_message_id", conversation.getLastMessageId());
        v.put("updated_at", conversation.getUpdatedAt());
        getWritableDatabase().insertWithOnConflict("conversations", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The conversation with this id, or null. */
    public Conversation getConversation(int id) {
        // id is the primary key, so the list holds at most one conversation.
        List<Conversation> list = conversations("WHERE id = ?", String.valueOf(id));
        return list.isEmpty() ? null : list.get(0);
    }

    /** The conversation with this coach, or null. */
    public Conversation getConversationByCoach(int coachId) {
        // coach_id is not unique, and without ORDER BY the row returned when several match is not
        // fixed.
        List<Conversation> list = conversations("WHERE coach_id = ?", String.valueOf(coachId));
        return list.isEmpty() ? null : list.get(0);
    }

    /** All stored conversations, the most recently updated first. */
    public List<Conversation> getConversations() {
        // updated_at is compared as text, the same way as the mood dates.
        return conversations("ORDER BY updated_at DESC");
    }

    /**
     * clause is pasted into the SQL, so only the fixed fragments these methods pass should be
     * used; values go through args as bind parameters.
     */
    private List<Conversation> conversations(String clause, String... args) {
        List<Conversation> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, client_id, coach_id, coach_name, coach_phone,"
                + " last_message_id, updated_at FROM conversations " + clause, args)) {
            while (c.moveToNext()) {
                list.add(new Conversation(c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3), c.getString(4),
                        c.getInt(5), c.getString(6)));
            }
        }
        return list;
    }

    /**
     * Stores the message, replacing the one with the same id. A message already marked read here
     * stays read, so a download does not bring back what the client has seen.
     */
    public void insertMessage(Message m) {
        // The stored read is the incoming flag ORed with the existing row's flag, or 0 when no row
        // exists. The subquery runs before the replace. For example, stored 1 and incoming 0 gives
        // 1; no row and incoming 0 gives 0; incoming 1 always gives 1.
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO messages (id, conversation_id, body, sender_type,"
                        + " service_type, time, read) VALUES (?, ?, ?, ?, ?, ?,"
                        + " ? OR IFNULL((SELECT read FROM messages WHERE id = ?), 0))",
                new Object[]{m.getId(), m.getConversationId(), m.getBody(), m.getSenderType(), m.getServiceType(),
                        m.getTime(), m.getRead() ? 1 : 0, m.getId()});
    }

    /** The messages of the conversation in the order the server numbered them. */
    public List<Message> getMessages(int conversationId) {
        List<Message> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, conversation_id, body, sender_type, service_type,"
                + " time, read FROM messages WHERE conversation_id = ? ORDER BY id", new String[]{String.valueOf(conversationId)})) {
            while (c.moveToNext()) {
                // Any nonzero read value becomes true.
                list.add(new Message(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3), c.getString(4),
                        c.getString(5), c.getInt(6) != 0));
            }
        }
        return list;
    }

    public void markMessagesRead(int conversationId) {
        ContentValues v = new ContentValues();
        v.put("read", 1);
        // Every message in the conversation is marked, including the client's own.
        getWritableDatabase().update("messages", v, "conversation_id = ?", new String[]{String.valueOf(conversationId)});
    }

    /** Unread messages not sent by the client, over the client's conversations. */
    public int unreadCount(int clientId) {
        return unread("c.client_id = ?", clientId);
    }

    /** Unread messages not sent by the client in one conversation. */
    public int conversationUnreadCount(int conversationId) {
        return unread("c.id = ?", conversationId);
    }

    private int unread(String where, int arg) {
        // The join drops messages whose conversation is not stored. IFNULL makes a null
        // sender_type count as not "Client"; without it, NULL != 'Client' would be NULL and the
        // message would not be counted.
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT COUNT(*) FROM messages m"
                        + " JOIN conversations c ON m.conversation_id = c.id WHERE " + where
                        + " AND m.read = 0 AND IFNULL(m.sender_type, '') != ?",
                new String[]{String.valueOf(arg), "Client"});
    }
    // endregion
}
