// Stand-in for the swipe-menu list library, written for this app.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
