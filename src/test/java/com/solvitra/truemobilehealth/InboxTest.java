package com.solvitra.truemobilehealth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.solvitra.truemobilehealth.inbox.ConversationFragment;
import com.solvitra.truemobilehealth.inbox.ExtractPhotosClickListener;
import com.solvitra.truemobilehealth.inbox.ImageAdapter;
import com.solvitra.truemobilehealth.inbox.Message;
import com.solvitra.truemobilehealth.services.SyncService;
import com.solvitra.truemobilehealth.stubserver.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 22, 23 and 25: the conversation screen, the image grid and the background sync. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    private final StandInServer server = StandInServer.start(0, null);
    private final DatabaseHandler db = DatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
    private MainActivity main;

    @Before
    public void open() throws Exception {
        MainApplication.api = new RetrofitClient(server.baseUrl()).getApiEndpoints();
        TestServer.signIn(server);
        ConversationFragment.messageIsSending = false;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestServer.waitFor(() -> ExtensionsKt.settingsPrefsOf(main).contains("coach_term"));
        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
    }

    @After
    public void stop() {
        server.stop();
    }

    private View conversation() throws Exception {
        TestServer.waitFor(() -> db.getMessages(5).size() == 3);
        ConversationFragment fragment = ConversationFragment.Companion.newInstance(5, 11);
        main.getFragmentManager().beginTransaction().add(R.id.selectedTabFrame, fragment, "conversation").commit();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.getView();
    }

    private EditText send(View view, String text) {
        EditText box = view.findViewById(R.id.edittext_chatbox);
        box.setText(text);
        view.findViewById(R.id.button_chatbox_send).performClick();
        return box;
    }

    @Test
    public void syncDownloadsConversationsAndSetsTheInboxBadge() throws Exception {
        TestServer.waitFor(() -> main.bottomBar.getTabWithId(R.id.tab_inbox).getBadgeCount() == 2);
        assertEquals("Dana Okafor", db.getConversation(5).getCoachName());
        assertEquals(3, db.getMessages(5).size());
    }

    @Test
    public void sendingStoresTheMessageAndCallButtonRequestsAVideoCall() throws Exception {
        View view = conversation();
        EditText box = send(view, "See you at 5");
        TestServer.waitFor(() -> box.length() == 0);
        Message sent = db.getMessages(5).get(3);
        assertEquals("See you at 5", sent.getBody());
        assertEquals(sent.getId(), db.getConversation(5).getLastMessageId());
        assertEquals(4, ((ListView) view.findViewById(R.id.message_list)).getCount());
        view.findViewById(R.id.conversation_call).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(server.baseUrl().replace("api/v1/", "calls/1?role=host"), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void failedSendStopsTheTimerAndCallButtonDialsWhenCallsAreOff() throws Exception {
        View view = conversation();
        ExtensionsKt.getSharedPreferences(main).edit().putString("auth_token", "expired").commit();
        EditText box = send(view, "Hello");
        TestServer.waitFor(() -> !ConversationFragment.messageIsSending);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("Hello", box.getText().toString());
        ExtensionsKt.settingsPrefsOf(main).edit().putBoolean("calls_enabled", false).commit();
        view.findViewById(R.id.conversation_call).performClick();
        assertEquals("tel:+15555550111", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void imageGridLoadsThumbnailsMarksSelectedAndReportsTaps() throws Exception {
        File photo = File.createTempFile("photo", ".png");
        photo.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<MediaItem> items = List.of(new MediaItem(Uri.fromFile(photo), false), new MediaItem(Uri.fromFile(photo), true));
        List<Integer> taps = new ArrayList<>();
        GridView grid = new GridView(main);
        ImageAdapter adapter = new ImageAdapter(main, items, (position, holder) -> taps.add(position));
        View first = adapter.getView(0, null, grid), second = adapter.getView(1, null, grid);
        assertEquals(View.GONE, first.findViewById(R.id.imageCheck).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.imageCheck).getVisibility());
        second.performClick();
        assertEquals(List.of(1), taps);
        TestServer.waitFor(() -> ((ImageView) first.findViewById(R.id.image01)).getDrawable() != null);
        new ImageAdapter(main, items, new ExtractPhotosClickListener()).getView(0, null, grid).performClick();
        assertFalse(items.get(0).isSelected());
    }
}
