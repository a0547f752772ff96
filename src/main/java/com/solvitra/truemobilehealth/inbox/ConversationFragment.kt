package com.solvitra.truemobilehealth.inbox

import android.app.Fragment
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.solvitra.truemobilehealth.DatabaseHandler
import com.solvitra.truemobilehealth.MainActivity
import com.solvitra.truemobilehealth.MainApplication
import com.solvitra.truemobilehealth.R
import com.solvitra.truemobilehealth.getSharedPreferences

import java.io.IOException

/**
 * One conversation with a coach, shown over the inbox: its messages (marked read on opening), a
 * box to send a new one, and a call button. Arguments: conversationId, coachId, and coachPhone
 * (taken from the stored conversation).
 */
class ConversationFragment : Fragment() {

    lateinit var dbHelper: DatabaseHandler
    val conversationId: Int
        get() = arguments.getInt("conversationId")

    private val messages = ArrayList<Message>()
    private lateinit var adapter: ArrayAdapter<Message>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dbHelper = DatabaseHandler.getInstance(activity)
        arguments.putString("coachPhone", dbHelper.getConversation(conversationId)?.coachPhone)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_conversation, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.conversation_coach_name).text = dbHelper.getConversation(conversationId)?.coachName
        adapter = object : ArrayAdapter<Message>(activity, R.layout.message_item, messages) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.message_item, parent, false)
                val message = messages[position]
                // The client's own messages sit on the right, the coach's on the left.
                (row as LinearLayout).gravity = if (message.senderType == "Client") Gravity.END else Gravity.START
                row.findViewById<TextView>(R.id.message_body).text = message.body
                row.findViewById<TextView>(R.id.message_time).text = message.time
                return row
            }
        }
        view.findViewById<ListView>(R.id.message_list).adapter = adapter
        view.findViewById<View>(R.id.conversation_back).setOnClickListener { onBackPressed() }
        view.findViewById<View>(R.id.conversation_call).setOnClickListener(CallClickListener(this))
        view.findViewById<View>(R.id.button_chatbox_send).setOnClickListener { send() }

        dbHelper.markMessagesRead(conversationId)
        (activity as? MainActivity)?.setInboxBadgeCount(dbHelper.unreadCount(getSharedPreferences(activity).getInt("client_id", -1)))
        load()
        scrollToBottom()
    }

    /** Shows the stored messages of the conversation. */
    fun load() {
        messages.clear()
        messages.addAll(dbHelper.getMessages(conversationId))
        adapter.notifyDataSetChanged()
    }

    fun scrollToBottom() {
        view?.findViewById<ListView>(R.id.message_list)?.let { it.setSelection(it.count - 1) }
    }

    /** Closes the conversation. */
    fun onBackPressed() {
        fragmentManager.beginTransaction().remove(this).commit()
    }

    /**
     * Sends the typed text unless a send is already running. The timer reports a send that took
     * too long and frees the button; sendMessage stops it when the server answers.
     */
    private fun send() {
        val text = view!!.findViewById<EditText>(R.id.edittext_chatbox).text.toString().trim()
        if (text.isEmpty() || messageIsSending) return
        messageIsSending = true
        val context = activity
        val timer = object : CountDownTimer(SEND_TIMEOUT, SEND_TIMEOUT) {
            override fun onTick(millisUntilFinished: Long) {}
            override fun onFinish() {
                messageIsSending = false
                Toast.makeText(context, R.string.msg_send_timeout, Toast.LENGTH_LONG).show()
            }
        }.start()
        val token = getSharedPreferences(context).getString("auth_token", "")
        val call = MainApplication.tenantApi.sendMessage(token, conversationId, text)
        Thread {
            try {
                sendMessage(call, timer)
            } catch (e: IOException) {
                // No answer: the timer reports the failure.
                Log.e("send message", e.toString())
            }
        }.start()
    }

    companion object {
        private const val SEND_TIMEOUT = 30_000L

        /** True from a tap on send until the server answers or the timer runs out. */
        @JvmField
        var messageIsSending = false

        fun newInstance(conversationId: Int, coachId: Int): ConversationFragment = ConversationFragment().apply {
            arguments = Bundle().apply {
                putInt("conversationId", conversationId)
                putInt("coachId", coachId)
            }
        }
    }
}
