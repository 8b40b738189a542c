// Stand-in for the swipe-menu list library, written for this app.
package com.baoyz.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {
    private final List<SwipeMenuItem> items = new ArrayList<>();

    /**
     * The context is dropped here; the library's SwipeMenu keeps it and returns it from
     * getContext().
     */
    public SwipeMenu(Context context) {
    }

    /** Adds an item; its index is the order of adding. */
    public void a(SwipeMenuItem item) {
        items.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return items;
    }
}
