package com.solvitra.truemobilehealth.journey;

import android.app.Fragment;

/**
 * The journey map screen. Only its tag and the selected marker index are used here.
 */
public class LocationsFragment extends Fragment {
    public static final String TAG = "LocationsFragment";
    public static int markerIndex = -1;
}
