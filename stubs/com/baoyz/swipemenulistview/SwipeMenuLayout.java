// Stand-in for the swipe-menu list library, written for this app.
package com.baoyz.swipemenulistview;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** A list row: the adapter's view plus a menu that is shown by c() and hidden by b(). */
public class SwipeMenuLayout extends LinearLayout {
    private final SwipeMenuListView list;
    private final LinearLayout menuView;
    private View content;
    private int direction = 1;
    private int position;

    public SwipeMenuLayout(View content, SwipeMenu menu, SwipeMenuListView list) {
        super(list.getContext());
        this.list = list;
        setOrientation(HORIZONTAL);
        menuView = new LinearLayout(getContext());
        menuView.setVisibility(GONE);
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            menuView.addView(makeButton(items.get(i), i));
        }
        setContentView(content);
        addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    private TextView makeButton(SwipeMenuItem item, int index) {
        TextView button = new TextView(getContext());
        button.setText(item.a);
        button.setGravity(Gravity.CENTER);
        if (item.d != 0) {
            button.setTextColor(item.d);
        }
        if (item.e > 0) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.e);
        }
        button.setCompoundDrawablesWithIntrinsicBounds(0, item.icon, 0, 0);
        if (item.background != 0) {
            button.setBackgroundColor(item.background);
        }
        button.setOnClickListener(v -> {
            SwipeMenuListView.OnMenuItemClickListener listener = list.getMenuListener();
            if (listener != null) {
                listener.a(position, index);
            }
            b();
        });
        // Not focusable, so the ListView keeps delivering item clicks for the row.
        button.setFocusable(false);
        int width = item.f > 0 ? item.f : LayoutParams.WRAP_CONTENT;
        button.setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT));
        return button;
    }

    View getContentView() {
        return content;
    }

    void setContentView(View view) {
        if (view == content) {
            return;
        }
        if (content != null) {
            removeView(content);
        }
        ViewGroup.LayoutParams old = view.getLayoutParams();
        int height = old != null ? old.height : LayoutParams.WRAP_CONTENT;
        content = view;
        addView(view, direction == -1 ? getChildCount() : 0, new LayoutParams(0, height, 1f));
    }

    int getPosition() {
        return position;
    }

    void setPosition(int position) {
        this.position = position;
    }

    /** 1: menu after the content (right); -1: menu before it (left). */
    public void setSwipeDirection(int dir) {
        if (dir == direction) {
            return;
        }
        direction = dir;
        removeView(menuView);
        addView(menuView, dir == -1 ? 0 : getChildCount());
    }

    public boolean a() {
        return menuView.getVisibility() == VISIBLE;
    }

    /**
     * Hides the menu at once, where the library scrolls it closed.
     */
    public void b() {
        menuView.setVisibility(GONE);
    }

    /**
     * Shows the menu instantly, with no swipe or sliding animation, unlike the library's layout,
     * which scrolls the menu open from a touch gesture.
     */
    public void c() {
        menuView.setVisibility(VISIBLE);
    }
}
