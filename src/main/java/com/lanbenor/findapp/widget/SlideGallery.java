/*
 * Gallery that moves by one item per fling, and ignores touches while it is not visible. onFling
 * turns each fling into a single left or right key press, so a fast swipe no longer scrolls
 * through several items.
 */
package com.lanbenor.findapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class SlideGallery extends Gallery{

		
	public SlideGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlideGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SlideGallery(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes the event, so a hidden gallery does not scroll and does not pass
		// the touch on.
		if(getVisibility()!=VISIBLE)//can't click
			return true;
		return super.onTouchEvent(event);
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A finger moving right, where e2 ends right of e1, acts as a left key and goes to the
		// previous item; any other fling, including no horizontal movement, acts as a right key.
		onKeyDown(e2.getX()>e1.getX() ? KeyEvent.KEYCODE_DPAD_LEFT:KeyEvent.KEYCODE_DPAD_RIGHT, null);
		return true;
	}
	
}
