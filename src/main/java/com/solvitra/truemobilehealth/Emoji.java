package com.solvitra.truemobilehealth;

import android.view.View;

/**
 * Receives taps on the mood emojis.
 */
public interface Emoji {
    void onEmojiClicked(View view);
}
