/*
 * Adds to SwipeRefreshLayout a check of each drag's direction before the refresh gesture can take
 * it. Once a move goes past the touch slop more horizontally than vertically, the gesture is
 * marked horizontal. From then until the next up, cancel or down it is never intercepted, so a
 * horizontally scrolling child such as the banner pager keeps the events.
 */
package com.torroto.citylife.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Pull-to-refresh that leaves horizontal drags (banner slides inside it) to its children.
 */
public class VerticalSwipeRefreshLayout extends SwipeRefreshLayout {
    private final int touchSlop;
    private float startX;
    private float startY;
    private boolean horizontal;

    public VerticalSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public VerticalSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The system's scaled touch slop in pixels, the distance a finger may move before it
        // counts as a drag.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = ev.getX();
                startY = ev.getY();
                horizontal = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The decision lasts for the rest of the gesture, so a swipe that later turns
                // vertical still never starts a refresh.
                if (horizontal) {
                    return false;
                }
                float dx = Math.abs(ev.getX() - startX);
                float dy = Math.abs(ev.getY() - startY);
                // With a slop of 16px, a move of dx 20 and dy 5 counts as horizontal. A move of dx
                // 20 and dy 30 goes to the base class, which may start a refresh.
                if (dx > touchSlop && dx > dy) {
                    horizontal = true;
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                horizontal = false;
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
