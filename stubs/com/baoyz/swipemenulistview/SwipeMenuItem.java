// Stand-in for the swipe-menu list library, written for this app.
package com.baoyz.swipemenulistview;

import android.content.Context;

/** One menu button: title a, title colour d, title size e (sp), width f (px). */
public class SwipeMenuItem {
    public String a;
    public int d;
    public int e;
    public int f;
    int background;
    int icon;

    /**
     * Context ignored here; the library's item keeps it to load icon and background resources.
     */
    public SwipeMenuItem(Context context) {
    }

    /** Plain dark grey background. */
    public void a() {
        background = 0xFF616161;
    }

    /** Icon from a drawable resource id, drawn above the title. */
    public void a(int resId) {
        icon = resId;
    }
}
