package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), with the members the
 * app calls: a container that holds the activity's window and a menu on each side. Showing a menu
 * slides the content aside, leaving the behind offset of it in view, with a shadow at its edge.
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_WINDOW = 0;

	public interface OnOpenListener {
		void onOpen();
	}

	private final FrameLayout mMenu;
	private final FrameLayout mSecondaryMenu;
	private final FrameLayout mAbove;
	private int mMode;
	private int mTouchModeAbove;
	private int mBehindOffset;
	private int mShadowWidth;
	private Drawable mShadow;
	private float mFadeDegree;
	private OnOpenListener mSecondaryOpenListener;
	private View mShown;
	private float mDownX;
	private float mDownY;

	public SlidingMenu(Context context) {
		super(context);
		mMenu = new FrameLayout(context);
		mSecondaryMenu = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		mMenu.setVisibility(INVISIBLE);
		mSecondaryMenu.setVisibility(INVISIBLE);
		addView(mMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mSecondaryMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadow = getResources().getDrawable(resId);
		invalidate();
	}

	/**
	 * The width of content left in view beside an open menu.
	 */
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		((LayoutParams) mMenu.getLayoutParams()).rightMargin = mBehindOffset;
		((LayoutParams) mSecondaryMenu.getLayoutParams()).leftMargin = mBehindOffset;
		requestLayout();
	}

	/**
	 * How dim a menu starts as it opens (0 none, 1 from black).
	 */
	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	/**
	 * Moves the activity's whole window (action bar included) into the content of this menu: the
	 * SLIDING_WINDOW style, the one the app uses.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View window = decor.getChildAt(0);
		TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		window.setBackgroundResource(a.getResourceId(0, 0));
		a.recycle();
		decor.removeView(window);
		mAbove.addView(window);
		decor.addView(this);
	}

	public void setMenu(int layoutId) {
		LayoutInflater.from(getContext()).inflate(layoutId, mMenu);
	}

	public void setSecondaryMenu(int layoutId) {
		LayoutInflater.from(getContext()).inflate(layoutId, mSecondaryMenu);
	}

	public void setSecondaryOnOpenListner(OnOpenListener listener) {
		mSecondaryOpenListener = listener;
	}

	public void toggle() {
		if (mShown != null) {
			showContent();
		} else {
			show(mMenu);
		}
	}

	public void showSecondaryMenu() {
		if (mMode == LEFT_RIGHT) {
			if (mSecondaryOpenListener != null) {
				mSecondaryOpenListener.onOpen();
			}
			show(mSecondaryMenu);
		}
	}

	public void showContent() {
		mShown = null;
		slide(0);
	}

	private void show(View menu) {
		mShown = menu;
		mMenu.setVisibility(menu == mMenu ? VISIBLE : INVISIBLE);
		mSecondaryMenu.setVisibility(menu == mSecondaryMenu ? VISIBLE : INVISIBLE);
		menu.setAlpha(1 - mFadeDegree);
		menu.animate().alpha(1);
		int width = getWidth() - mBehindOffset;
		slide(menu == mMenu ? width : -width);
	}

	private void slide(float x) {
		ObjectAnimator slide = ObjectAnimator.ofFloat(mAbove, "translationX", x);
		slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				invalidate();
			}
		});
		slide.start();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		float x = mAbove.getTranslationX();
		if (mShadow != null && x != 0) {
			int edge = (int) (x > 0 ? x : getWidth() + x);
			if (x > 0) {
				mShadow.setBounds(edge - mShadowWidth, 0, edge, getHeight());
			} else {
				mShadow.setBounds(edge, 0, edge + mShadowWidth, getHeight());
			}
			mShadow.draw(canvas);
		}
	}

	/**
	 * With a menu open, a touch on the content in view closes it. With TOUCHMODE_FULLSCREEN a
	 * sideways drag anywhere on the content opens the menu on that side, unless the view under the
	 * finger scrolls that way itself.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			return mShown != null && ev.getX() >= mAbove.getLeft() + mAbove.getTranslationX()
					&& ev.getX() < mAbove.getRight() + mAbove.getTranslationX();
		}
		float dx = ev.getX() - mDownX;
		return ev.getAction() == MotionEvent.ACTION_MOVE && mShown == null && mTouchModeAbove == TOUCHMODE_FULLSCREEN
				&& Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop() * 2
				&& Math.abs(dx) > Math.abs(ev.getY() - mDownY) * 2
				&& !canScroll(mAbove, (int) -Math.signum(dx), (int) ev.getX(), (int) ev.getY());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			float dx = ev.getX() - mDownX;
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop() * 2;
			if (mShown != null) {
				showContent();
			} else if (dx > slop) {
				show(mMenu);
			} else if (dx < -slop) {
				showSecondaryMenu();
			}
		}
		return true;
	}

	private boolean canScroll(View v, int direction, int x, int y) {
		if (v.canScrollHorizontally(direction)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			int gx = x + group.getScrollX();
			int gy = y + group.getScrollY();
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				if (child.getVisibility() == VISIBLE && gx >= child.getLeft() && gx < child.getRight()
						&& gy >= child.getTop() && gy < child.getBottom()
						&& canScroll(child, direction, gx - child.getLeft(), gy - child.getTop())) {
					return true;
				}
			}
		}
		return false;
	}
}
