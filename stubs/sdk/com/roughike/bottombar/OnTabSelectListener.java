// Stand-in for the BottomBar SDK (com.roughike.bottombar), written for this project; it is not
// the maker's code. Callback fired by BottomBar when a tab becomes the selected one.
package com.roughike.bottombar;

public interface OnTabSelectListener {

    void onTabSelected(int tabId);
}
