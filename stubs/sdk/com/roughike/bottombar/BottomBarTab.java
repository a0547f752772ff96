// Stand-in for the BottomBar SDK (com.roughike.bottombar), written for this project; it is not
// the maker's code. A tab of a BottomBar: a TextView whose initial text is its title. A badge
// count is shown as "<title> (<count>)". Clicking the tab selects it in its parent BottomBar.
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.TextView;

public class BottomBarTab extends TextView {

    private final String title;
    private int badgeCount;

    public BottomBarTab(Context context) {
        this(context, null);
    }

    public BottomBarTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        CharSequence text = getText();
        title = text == null ? "" : text.toString();
        setClickable(true);
        setOnClickListener(view -> {
            ViewParent parent = getParent();
            if (parent instanceof BottomBar) {
                ((BottomBar) parent).selectTab(this);
            }
        });
    }

    public void setBadgeCount(int count) {
        badgeCount = count;
        setText(count > 0 ? title + " (" + count + ")" : title);
    }

    public int getBadgeCount() {
        return badgeCount;
    }
}
