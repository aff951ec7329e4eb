/*
 * ViewPager that never intercepts touch events, so on its own it does not start a page drag and
 * touches go through to its child pages. Pages can still be changed from code.
 */
package com.lanbenor.findapp.widget;

import android.content.Context;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class ViewPagerNoFling extends ViewPager {

    private int touchSlop;
    private float lastX;
    private float lastY;

    public ViewPagerNoFling(Context context){
        super(context);
        init(context);
    }
    public ViewPagerNoFling(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Always returning false keeps the pager from taking a gesture away from a child.
        return false;
    }
}
