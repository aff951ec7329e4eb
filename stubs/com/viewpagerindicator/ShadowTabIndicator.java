package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for ShadowTabIndicator, a class the app places in ViewPagerIndicator's package that the
 * served 2.4.1 lacks. The app calls only what TabPageIndicator has, so it is that indicator,
 * inflated from layouts.
 */
public class ShadowTabIndicator extends TabPageIndicator {

	public ShadowTabIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
