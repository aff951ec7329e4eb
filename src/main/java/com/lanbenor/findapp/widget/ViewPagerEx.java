/*
 * ViewPager that keeps its parent from stealing a gesture until the gesture turns out to be
 * vertical. On each down event it asks the parent not to intercept, on moves it hands the gesture
 * back once the vertical travel since the down passes the paging touch slop, and up or cancel
 * releases the parent again. The pager's own interception result from the superclass is returned
 * unchanged.
 */
package com.lanbenor.findapp.widget;

import android.content.Context;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class ViewPagerEx extends ViewPager {
    private int touchSlop;
    private float lastX;
    private float lastY;

    public ViewPagerEx(Context context) {
        super(context);
        init(context);
    }

    public ViewPagerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // Paging touch slop, in pixels for this display, used as the distance a finger must move
        // before a drag counts in either direction.
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean rt = super.onInterceptTouchEvent(ev);
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // lastY is only set on the down event, so yDiff is the total vertical travel since
                // the finger went down, while lastX moves forward on each horizontal step.
                float xDiff = ev.getX() - lastX;
                float yDiff = ev.getY() - lastY;

                // A rightward move beyond the slop counts as horizontal when half of it exceeds
                // yDiff; with a slop of 16, xDiff 20 and yDiff 5 pass since 10 > 5, so the parent
                // stays blocked. A leftward move never passes this test and only the vertical
                // check can release the parent.
                if (xDiff > touchSlop && xDiff * 0.5 > yDiff) {
                    lastX = ev.getX();
                    break;
                } else if (yDiff > touchSlop || yDiff < -touchSlop) {
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
        }

        return rt;
    }

}
