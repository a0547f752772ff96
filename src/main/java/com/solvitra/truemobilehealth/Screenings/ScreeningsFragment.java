/*
 * Inflates the shared title layout for the Screenings tab and sets its heading. Nothing else is
 * shown or bound.
 */
package com.solvitra.truemobilehealth.Screenings;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvitra.truemobilehealth.R;

/**
 * The Screenings tab: shows its title.
 */
public class ScreeningsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it, because the returned view is attached to
        // container by the framework.
        View view = inflater.inflate(R.layout.fragment_title, container, false);
        ((TextView) view.findViewById(R.id.tab_title)).setText(R.string.title_screenings);
        return view;
    }
}
