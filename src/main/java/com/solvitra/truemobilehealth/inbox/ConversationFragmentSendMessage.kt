/*
 * Runs a prepared Retrofit message call synchronously and, on success, stores the returned
 * message, sets the conversation's lastMessageId to it and refreshes the chat screen on the UI
 * thread. Because execute() blocks on the network, this has to be called off the main thread. Any
 * HTTP answer, success or error, cancels the caller's timer and clears the shared messageIsSending
 * flag.
 */
package com.solvitra.truemobilehealth.inbox

import android.os.CountDownTimer
import android.util.Log
import android.widget.EditText

import com.solvitra.truemobilehealth.R
import com.solvitra.truemobilehealth.hideKeyboard
import com.solvitra.truemobilehealth.logMessagingEvent

import retrofit2.Call

internal fun ConversationFragment.sendMessage(call: Call<Message>, countDownTimer: CountDownTimer) {
    // Taken before the request, as the user may leave the screen while it runs.
    val activity = this.activity
    val response = call.execute()

    if (response != null) {
        if (response.isSuccessful) {
            countDownTimer.cancel()
            ConversationFragment.messageIsSending = false
            val message = response.body()

            // A successful response with an empty body skips storing and refreshing, though the
            // timer and the flag are already reset by then.
            message?.let {
                dbHelper.insertMessage(it)
                logMessagingEvent(activity, it.serviceType, it.senderType == "Client")

                //Need to update last message Id.
                val conversation = dbHelper.getConversation(conversationId)
                conversation.lastMessageId = it.id
                dbHelper.insertConversation(conversation)

                activity.runOnUiThread {
                    // The fragment's view may be gone by the time this runs, so the refresh is
                    // dropped rather than touching a destroyed layout.
                    if (view == null) return@runOnUiThread
                    load()
                    hideKeyboard(view!!.findViewById<EditText>(R.id.edittext_chatbox), activity)
                    scrollToBottom()
                    if(view!!.findViewById<EditText>(R.id.edittext_chatbox) != null){
                        view!!.findViewById<EditText>(R.id.edittext_chatbox).text.clear()
                        view!!.findViewById<EditText>(R.id.edittext_chatbox).clearFocus()
                    }
                }
            }
        } else {
            Log.d("send message", "Code : ${response.code()}")
            ConversationFragment.messageIsSending = false
            countDownTimer.cancel()
        }
    }
}
