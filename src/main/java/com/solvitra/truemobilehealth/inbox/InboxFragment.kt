/*
 * Lists the stored conversations, rebuilding the rows from the database on each resume with each
 * coach's name, last update time and unread count. The adapter shares the rows list, so the whole
 * refresh is clearing and refilling rows, then notifyDataSetChanged. Tapping a row adds a
 * ConversationFragment over selectedTabFrame and leaves the inbox underneath.
 */
package com.solvitra.truemobilehealth.inbox

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import com.solvitra.truemobilehealth.DatabaseHandler
import com.solvitra.truemobilehealth.MainActivity
import com.solvitra.truemobilehealth.R

/** The inbox tab: one row per stored conversation; a tap opens it on top of the tab. */
class InboxFragment : Fragment() {

    private val rows = ArrayList<ConversationCoach>()
    private lateinit var adapter: ArrayAdapter<ConversationCoach>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_inbox, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as MainActivity).setTitle(getString(R.string.title_inbox))
        adapter = object : ArrayAdapter<ConversationCoach>(activity, R.layout.inbox_item, rows) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = convertView ?: LayoutInflater.from(context).inflate(R.layout.inbox_item, parent, false)
                val item = rows[position]
                row.findViewById<TextView>(R.id.inbox_coach_name).text = item.coachName
                row.findViewById<TextView>(R.id.inbox_time).text = item.timestamp
                // An unread count of 0 shows an empty label rather than "0".
                row.findViewById<TextView>(R.id.inbox_unread).text = if (item.unreadCount > 0) item.unreadCount.toString() else ""
                return row
            }
        }
        val list = view.findViewById<ListView>(R.id.inbox_list)
        list.adapter = adapter
        // The inbox_empty view replaces the list whenever rows is empty.
        list.emptyView = view.findViewById(R.id.inbox_empty)
        list.setOnItemClickListener { _, _, position, _ ->
            val row = rows[position]
            // Using add, not replace, keeps this fragment alive under the conversation. No
            // back-stack entry is made, so ConversationFragment removes itself when it closes.
            fragmentManager.beginTransaction()
                .add(R.id.selectedTabFrame, ConversationFragment.newInstance(row.conversationId!!, row.coachId), "conversation")
                .commit()
        }
    }

    override fun onResume() {
        super.onResume()
        val db = DatabaseHandler.getInstance(activity)
        rows.clear()
        // conversationUnreadCount runs one query per conversation.
        db.conversations.mapTo(rows) {
            ConversationCoach(it.coachId, it.id, it.updatedAt, it.coachName, it.coachPhone, db.conversationUnreadCount(it.id))
        }
        adapter.notifyDataSetChanged()
    }

    companion object {
        @JvmStatic
        fun newInstance(): InboxFragment = InboxFragment()
    }
}
