package com.solvitra.truemobilehealth

import android.net.Uri

/**
 * A picture shown in the image grid, and whether the user picked it.
 */
class MediaItem(var uri: Uri, var isSelected: Boolean = false)
