/*
 * Implements GridOnClickListener with an onClick that ignores every tap.
 */
package com.solvitra.truemobilehealth.inbox

internal class ExtractPhotosClickListener : GridOnClickListener {
    override fun onClick(position: Int, holder: ImageAdapter.ViewHolder?) {

    }
}
