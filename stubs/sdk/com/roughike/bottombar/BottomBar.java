// Stand-in for the BottomBar SDK (com.roughike.bottombar), written for this project; it is not
// the maker's code. A horizontal bar whose BottomBarTab children (declared in layout XML) are its
// tabs. One tab is selected at a time (position 0 at first); the listener hears about selections.
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class BottomBar extends LinearLayout {

    private OnTabSelectListener listener;
    private int currentPosition;

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
        BottomBarTab current = tabAt(currentPosition);
        if (listener != null && current != null) {
            listener.onTabSelected(current.getId());
        }
    }

    /** Selects the tab at the position; positions outside the tabs are ignored. */
    public void selectTabAtPosition(int position) {
        BottomBarTab tab = tabAt(position);
        if (tab == null) {
            return;
        }
        boolean changed = position != currentPosition;
        currentPosition = position;
        updateSelectedStates();
        if (changed && listener != null) {
            listener.onTabSelected(tab.getId());
        }
    }

    public BottomBarTab getTabWithId(int id) {
        for (BottomBarTab tab : tabs()) {
            if (tab.getId() == id) {
                return tab;
            }
        }
        return null;
    }

    public int getCurrentTabPosition() {
        return currentPosition;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        updateSelectedStates();
    }

    void selectTab(BottomBarTab tab) {
        int position = tabs().indexOf(tab);
        if (position >= 0) {
            selectTabAtPosition(position);
        }
    }

    private List<BottomBarTab> tabs() {
        List<BottomBarTab> tabs = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof BottomBarTab) {
                tabs.add((BottomBarTab) child);
            }
        }
        return tabs;
    }

    private BottomBarTab tabAt(int position) {
        List<BottomBarTab> tabs = tabs();
        return position >= 0 && position < tabs.size() ? tabs.get(position) : null;
    }

    private void updateSelectedStates() {
        List<BottomBarTab> tabs = tabs();
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).setSelected(i == currentPosition);
        }
    }
}
