package com.solvitra.truemobilehealth.inbox

/** Receives a tap on a cell of ImageAdapter's grid. */
interface GridOnClickListener {
    fun onClick(position: Int, holder: ImageAdapter.ViewHolder?)
}
