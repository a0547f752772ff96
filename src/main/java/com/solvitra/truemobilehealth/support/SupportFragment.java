/*
 * Fragment that inflates the support layout, sets the host's title, and fills the list with an
 * adapter over the contacts the database returns at that moment. It casts its activity to
 * MainActivity, so it has to be hosted there.
 */
package com.solvitra.truemobilehealth.support;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solvitra.truemobilehealth.DatabaseHandler;
import com.solvitra.truemobilehealth.MainActivity;
import com.solvitra.truemobilehealth.R;

/**
 * The Support tab: the stored support network, one row per contact.
 */
public class SupportFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The contact list is read only here. Changes in the database appear only after the view
        // is created again.
        View view = inflater.inflate(R.layout.fragment_support, container, false);
        ((MainActivity) getActivity()).setTitle(getString(R.string.title_support));
        ((ListView) view.findViewById(R.id.support_list)).setAdapter(new SupportListAdapter(getActivity(),
                R.layout.support_item_view, DatabaseHandler.getInstance(getActivity()).getSupportNetwork()));
        return view;
    }
}
