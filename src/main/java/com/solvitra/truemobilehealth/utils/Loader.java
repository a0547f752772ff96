package com.solvitra.truemobilehealth.utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A dialog that shows a spinner while a request runs.
 */
public class Loader extends Dialog {
    public Loader(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(new ProgressBar(context));
    }
}
