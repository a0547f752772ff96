/*
 * Feeds a grid of media files, loading each item's file path through Glide into a recycled cell
 * and showing its check mark by the item's isSelected flag. A tap on a cell goes to the supplied
 * GridOnClickListener with the position and that cell's holder. fetchItem both returns an item and
 * appends it to the adapter's internal selection list.
 */
package com.solvitra.truemobilehealth.inbox

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView

import com.solvitra.truemobilehealth.GlideApp
import com.solvitra.truemobilehealth.MediaItem
import com.solvitra.truemobilehealth.R
import com.solvitra.truemobilehealth.toggleVisible

import java.io.File
import java.util.ArrayList

class ImageAdapter(private val mContext: Context, private val mediaObjects: List<MediaItem>?, private val listener: GridOnClickListener) : BaseAdapter() {

    private val selectedMedia: MutableList<MediaItem?> = ArrayList()

    override fun getCount(): Int {
        // A null list gives an empty grid.
        return mediaObjects?.size ?: 0
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        var holder: ViewHolder? = null

        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        if (convertView == null) {

            // Each cell is inflated once and its views are cached in a ViewHolder kept in the tag,
            // so a recycled cell skips the findViewById lookups.
            convertView = inflater.inflate(R.layout.grid_child, null)
            holder = ViewHolder()
            holder.imageView = convertView.findViewById(R.id.image01)
            holder.imageCheck = convertView.findViewById(R.id.imageCheck)
            convertView.tag = holder

        } else {
            holder = convertView.tag as ViewHolder
        }


        GlideApp
            .with(mContext)
            .load(File(mediaObjects!![position].uri.path))
            .into(holder.imageView!!)

        // A new listener is set on every bind, because a recycled cell may now show a different
        // position.
        convertView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                listener.onClick(position, holder)
            }
        })

        holder.imageCheck?.let{
            // The flag is compared to true, so only a true value shows the check mark.
            toggleVisible(it, mediaObjects!![position].isSelected == true)
        }


        return convertView
    }

    fun getItems(): List<MediaItem>? {
        return mediaObjects
    }

    fun fetchItem(position: Int): MediaItem? {
        val item = mediaObjects?.get(position)
        selectedMedia.add(item)
        return item
    }

    inner class ViewHolder {
        internal var imageView: ImageView? = null
        internal var imageCheck: ImageView? = null
    }
}
