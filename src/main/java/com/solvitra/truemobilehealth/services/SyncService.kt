/*
 * Service that keeps the local inbox in step with the server through one Runnable that reschedules
 * itself on the main looper. Starting the service cancels any queued round and posts one at once.
 * Each round fetches the conversation list, stores each conversation, fetches and stores that
 * conversation's messages, and after each stage recounts unread messages for the current
 * MainActivity's inbox badge. Stopping the service removes the queued round, and the loop ends.
 */
package com.solvitra.truemobilehealth.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import com.solvitra.truemobilehealth.DatabaseHandler
import com.solvitra.truemobilehealth.MainActivity
import com.solvitra.truemobilehealth.MainApplication
import com.solvitra.truemobilehealth.getSharedPreferences
import com.solvitra.truemobilehealth.inbox.Conversation
import com.solvitra.truemobilehealth.inbox.Message

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * While started, downloads the client's conversations and their messages into the database at
 * once and then every minute, and after each download updates MainActivity's inbox badge. A round
 * with no tenant API or no stored token downloads nothing and waits for the next one.
 */
class SyncService : Service() {

    /**
     * Rounds are posted to the main looper. The network calls inside them are enqueued, so a round
     * does not block while it waits for answers.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single shared Runnable instance, so removeCallbacks can cancel exactly the queued round.
     */
    private val sync = Runnable { syncNow() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Removing before posting keeps one loop when start is called more than once. Without it,
        // each call would add another chain of rounds every minute.
        handler.removeCallbacks(sync)
        handler.post(sync)
        // Not sticky: if the process is killed, the service stays stopped until start is called
        // again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(sync)
        super.onDestroy()
    }

    private fun syncNow() {
        // The next round is scheduled first, so the early returns below and failed requests still
        // leave the loop running.
        handler.postDelayed(sync, INTERVAL)
        val api = MainApplication.tenantApi ?: return
        val prefs = getSharedPreferences(this)
        val token = prefs.getString("auth_token", "")
        // A missing or empty token skips this round. The next one is already queued.
        if (token.isNullOrEmpty()) return
        val db = DatabaseHandler.getInstance(this)
        // This is -1 when no client id is stored. It is passed as is to the unread count.
        val clientId = prefs.getInt("client_id", -1)

        api.getConversations(token).enqueue(object : Callback<List<Conversation>> {
            override fun onResponse(call: Call<List<Conversation>>, response: Response<List<Conversation>>) {
                // A response without a body, such as an HTTP error, stores nothing in this round.
                val conversations = response.body() ?: return
                for (conversation in conversations) {
                    db.insertConversation(conversation)
                    api.getMessages(token, conversation.id).enqueue(object : Callback<List<Message>> {
                        override fun onResponse(call: Call<List<Message>>, response: Response<List<Message>>) {
                            response.body()?.forEach { db.insertMessage(it) }
                            // The count is taken again as each conversation's messages land. With
                            // three conversations the badge is set up to four times per round.
                            updateBadge(db, clientId)
                        }

                        override fun onFailure(call: Call<List<Message>>, t: Throwable) {
                            Log.e("SyncService", "messages: ${t.message}")
                        }
                    })
                }
                // This runs right after the conversation list is stored, before any message
                // request has answered, so it counts only messages already in the database.
                updateBadge(db, clientId)
            }

            override fun onFailure(call: Call<List<Conversation>>, t: Throwable) {
                Log.e("SyncService", "conversations: ${t.message}")
            }
        })
    }

    /**
     * The safe cast means that when the current activity is not a MainActivity, unreadCount is not
     * called and nothing changes.
     */
    private fun updateBadge(db: DatabaseHandler, clientId: Int) {
        (MainApplication.getActivity() as? MainActivity)?.setInboxBadgeCount(db.unreadCount(clientId))
    }

    companion object {
        /**
         * Delay between rounds, in milliseconds (one minute).
         */
        private const val INTERVAL = 60_000L

        fun start(context: Context) {
            context.startService(Intent(context, SyncService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, SyncService::class.java))
        }
    }
}
