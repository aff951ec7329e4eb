/*
 * ViewPager variant for use inside a list that blocks the parent on the down event and gives it
 * back on any clear movement. The touch slop, the down-position tracking and the release on up or
 * cancel match ViewPagerEx; the difference is that a rightward horizontal move also releases the
 * parent. The superclass interception result is returned unchanged.
 */
package com.lanbenor.findapp.widget;

import android.content.Context;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class ViewPagerExList extends ViewPager {
    private int touchSlop;
    private float lastX;
    private float lastY;

    public ViewPagerExList(Context context) {
        super(context);
        init(context);
    }

    public ViewPagerExList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // Paging touch slop for this display, compared against both horizontal and vertical
        // travel.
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
                float xDiff = ev.getX() - lastX;
                // yDiff is measured from the down position because lastY is only set there.
                float yDiff = ev.getY() - lastY;

                // With a slop of 16, xDiff 20 and yDiff 5 pass since 10 > 5; unlike ViewPagerEx
                // this branch also lets the parent intercept again.
                if (xDiff > touchSlop && xDiff * 0.5 > yDiff) {
                    lastX = ev.getX();
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                } else if (Math.abs(yDiff) > touchSlop) {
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
