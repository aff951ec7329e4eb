package com.lanbenor.framework.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Panel whose content slides in from one edge on openLayer and out again on closeLayer. While
 * closed the layer is invisible. The listener hears onOpen/onClose when a slide starts and
 * onOpened/onClosed once it has ended. An open layer consumes the touches on itself.
 */
public class SlidingLayer extends FrameLayout {

	public interface OnInteractListener {
		public void onOpen();

		public void onClose();

		public void onOpened();

		public void onClosed();
	}

	/** Mask mode bit: the content's alpha follows the mask alpha. */
	private static final int MASK_CONTENT = 1;
	/** Mask mode bit: a black mask is drawn behind the content. */
	private static final int MASK_BACKGROUND = 2;

	/** Duration of a full slide in ms; a partial slide takes its share of it. */
	private static final int SLIDE_DURATION = 300;

	private OnInteractListener mListener;
	private boolean mOpened = false;
	/** True from openLayer until the slide in has ended and onOpened has been sent. */
	private boolean mOpenPending = false;
	/** Slide position: 0 is fully out, 1 fully in. */
	private float mOffset = 0;
	private ValueAnimator mAnimator;

	private boolean mSlidingEnabled = true;
	private boolean mCloseOnTapEnabled = true;
	private int mMaskMode = 0;
	private float mOpenedAlpha = 1f;
	private float mClosedAlpha = 0f;
	private int mStickMode = Gravity.NO_GRAVITY;

	private final int mTouchSlop;
	private float mDownX, mDownY;
	private boolean mDragging;

	public SlidingLayer(Context context) {
		this(context, null);
	}

	public SlidingLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Starts closed, also when inflated from a layout.
		setVisibility(INVISIBLE);
	}

	public void setOnInteractListener(OnInteractListener listener) {
		mListener = listener;
	}

	/**
	 * With sliding enabled, dragging the open content towards its edge moves it, and letting go
	 * past half of the way closes the layer.
	 */
	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	/**
	 * With close on tap enabled, a tap on the open layer outside its content closes it.
	 */
	public void setCloseOnTapEnabled(boolean enabled) {
		mCloseOnTapEnabled = enabled;
	}

	/**
	 * Replaces the content with the given layout, inflated into the layer at once, so its views
	 * can be looked up right after.
	 */
	public void setContent(int layoutId) {
		removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutId, this);
		applyOffset();
	}

	/**
	 * mode is a set of bits: 1 fades the content, 2 draws a black mask behind it. Both go from
	 * closedAlpha when out to openedAlpha when in.
	 */
	public void setMaskMode(int mode, float openedAlpha, float closedAlpha) {
		mMaskMode = mode;
		mOpenedAlpha = openedAlpha;
		mClosedAlpha = closedAlpha;
		applyOffset();
	}

	/**
	 * mode is the edge the content sticks to and slides from, as Gravity.LEFT, TOP, RIGHT or
	 * BOTTOM. Gravity.NO_GRAVITY, the default, takes the nearer of top and bottom in the parent.
	 */
	public void setStickMode(int mode) {
		mStickMode = mode;
		applyOffset();
	}

	public boolean isOpened() {
		return mOpened;
	}

	public void openLayer(boolean smooth) {
		if (mOpened)
			return;
		mOpened = true;
		mOpenPending = true;
		setVisibility(VISIBLE);
		if (mListener != null)
			mListener.onOpen();
		slideTo(1f, smooth, true);
	}

	public void closeLayer(boolean smooth) {
		if (!mOpened)
			return;
		mOpened = false;
		if (mListener != null)
			mListener.onClose();
		slideTo(0f, smooth, true);
	}

	/**
	 * notify is false when an aborted drag only springs back to open.
	 */
	private void slideTo(final float target, boolean smooth, final boolean notify) {
		stopSlide();
		if (!smooth || mOffset == target) {
			mOffset = target;
			applyOffset();
			endSlide(target, notify);
			return;
		}
		final ValueAnimator animator = ValueAnimator.ofFloat(mOffset, target);
		animator.setDuration((long) (SLIDE_DURATION * Math.abs(target - mOffset)));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mOffset = (Float) animation.getAnimatedValue();
				applyOffset();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (mAnimator == animator) {
					mAnimator = null;
					endSlide(target, notify);
				}
			}
		});
		mAnimator = animator;
		animator.start();
	}

	/**
	 * A running slide is dropped without its end callbacks.
	 */
	private void stopSlide() {
		ValueAnimator running = mAnimator;
		mAnimator = null;
		if (running != null)
			running.cancel();
	}

	private void endSlide(float target, boolean notify) {
		if (target == 0f)
			setVisibility(INVISIBLE);
		else if (mOpenPending) {
			mOpenPending = false;
			notify = true;
		}
		if (notify && mListener != null) {
			if (target == 0f)
				mListener.onClosed();
			else
				mListener.onOpened();
		}
	}

	private int getStickEdge() {
		if (mStickMode != Gravity.NO_GRAVITY)
			return mStickMode;
		View parent = (View) getParent();
		if (parent != null && getTop() < parent.getHeight() - getBottom())
			return Gravity.TOP;
		return Gravity.BOTTOM;
	}

	private float getMaskAlpha() {
		return mClosedAlpha + (mOpenedAlpha - mClosedAlpha) * mOffset;
	}

	/**
	 * Moves the content by the part of the layer's size that is still out, and sets its alpha.
	 */
	private void applyOffset() {
		float dx = 0, dy = 0;
		switch (getStickEdge()) {
		case Gravity.LEFT:
			dx = -getWidth() * (1 - mOffset);
			break;
		case Gravity.RIGHT:
			dx = getWidth() * (1 - mOffset);
			break;
		case Gravity.TOP:
			dy = -getHeight() * (1 - mOffset);
			break;
		default:
			dy = getHeight() * (1 - mOffset);
			break;
		}
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setTranslationX(dx);
			child.setTranslationY(dy);
			if ((mMaskMode & MASK_CONTENT) != 0)
				child.setAlpha(getMaskAlpha());
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applyOffset();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if ((mMaskMode & MASK_BACKGROUND) != 0)
			canvas.drawColor(Color.argb((int) (255 * getMaskAlpha()), 0, 0, 0));
		super.dispatchDraw(canvas);
	}

	/**
	 * Distance the touch has moved towards the stick edge since it went down.
	 */
	private float getClosingDistance(MotionEvent ev) {
		switch (getStickEdge()) {
		case Gravity.LEFT:
			return mDownX - ev.getX();
		case Gravity.RIGHT:
			return ev.getX() - mDownX;
		case Gravity.TOP:
			return mDownY - ev.getY();
		default:
			return ev.getY() - mDownY;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mOpened || !mSlidingEnabled)
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (getClosingDistance(ev) > mTouchSlop)
				mDragging = true;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mOpened)
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mSlidingEnabled) {
				float distance = getClosingDistance(ev);
				if (mDragging || distance > mTouchSlop) {
					mDragging = true;
					int edge = getStickEdge();
					int size = edge == Gravity.LEFT || edge == Gravity.RIGHT ? getWidth() : getHeight();
					stopSlide();
					mOffset = 1 - Math.max(0, Math.min(1, distance / size));
					applyOffset();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				if (mOffset < 0.5f)
					closeLayer(true);
				else
					slideTo(1f, true, false);
			} else if (mCloseOnTapEnabled && isOutsideContent(ev)) {
				closeLayer(true);
			}
			mDragging = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging)
				slideTo(1f, true, false);
			mDragging = false;
			break;
		}
		return true;
	}

	private boolean isOutsideContent(MotionEvent ev) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (ev.getX() >= child.getLeft() && ev.getX() < child.getRight()
					&& ev.getY() >= child.getTop() && ev.getY() < child.getBottom())
				return false;
		}
		return true;
	}
}
