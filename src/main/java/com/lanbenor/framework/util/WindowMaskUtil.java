/*
 * Shows a view in its own application panel window placed at the view's screen position and sized
 * by measuring it. The window can optionally dim what lies behind it, set its own alpha and close
 * on an outside touch. Showing detaches the view from its parent; hiding removes the window and
 * puts the view back at its old index. The static helpers hold one instance in mMaskInstance, and
 * further show calls are ignored until hideWindowMask or an outside-touch close clears it. The
 * setup methods write into mLayout, which is handed to WindowManager in showMask, so they must run
 * before showing.
 */
package com.lanbenor.framework.util;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class WindowMaskUtil extends ViewGroup {

	/**
	 * The single mask opened through the static helpers; null when none is showing.
	 */
	private static WindowMaskUtil mMaskInstance = null;
	private boolean mIsShow = false;

	private WindowManager.LayoutParams mLayout;
	private View mContent = null;
	private ViewGroup mParent = null;
	/**
	 * Position of the content in its original parent, recorded in showMask and used in hideMask to
	 * restore it.
	 */
	private int mIndex = -1;

	private boolean mIsOutsideClose = false;
	private OnMaskClosedListener mOnMaskClosedListener = null;

	public static void showWindowMaskModal(View view, float viewAlphaAmount,
			float maskDimAmount) {
		showWindowMask(view, viewAlphaAmount, maskDimAmount, true, false, null);
	}

	public static void showWindowMaskFullScreen(View view,
			float viewAlphaAmount, float maskDimAmount) {
		showWindowMask(view, viewAlphaAmount, maskDimAmount, false, false, null);
	}

	public static void showWindowMaskOutsideClose(View view,
			float viewAlphaAmount, float maskDimAmount,
			OnMaskClosedListener onMaskClosedListener) {
		showWindowMask(view, viewAlphaAmount, maskDimAmount, true, true,
				onMaskClosedListener);
	}

	/**
	 * Does nothing when the view is null or a mask is already held.
	 */
	public static void showWindowMask(View view, float viewAlphaAmount,
			float maskDimAmount, boolean isModal, boolean isOutsideClose,
			OnMaskClosedListener onMaskClosedListener) {
		if (view != null && mMaskInstance == null) {
			mMaskInstance = new WindowMaskUtil(view);
			mMaskInstance.setupMaskModal(isModal);
			mMaskInstance.setupMaskDim(maskDimAmount);
			mMaskInstance.setupViewAlpha(viewAlphaAmount);
			mMaskInstance.setupOutsideClose(isOutsideClose,
					onMaskClosedListener);
			mMaskInstance.showMask();
		}
	}

	public static void hideWindowMask() {
		if (mMaskInstance != null) {
			mMaskInstance.hideMask();
			mMaskInstance = null;
		}
	}

	public WindowMaskUtil(View view) {
		super(view != null ? view.getContext() : null);
		init(view);
	}

	private void init(View view) {
		if (view != null) {
			mContent = view;
			// A view without a ViewGroup parent leaves mParent null, so showing and hiding skip
			// detaching and reattaching it.
			if (mContent.getParent() instanceof ViewGroup) {
				mParent = (ViewGroup) mContent.getParent();
			}

			// LayoutParams
			mLayout = new WindowManager.LayoutParams();
			mLayout.gravity = Gravity.LEFT | Gravity.TOP;
			mLayout.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
			mLayout.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
			mLayout.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;

			// Location
			int[] pos = new int[2];
			// The window takes the view's current on-screen position, so the view should already
			// be laid out.
			mContent.getLocationOnScreen(pos);
			mLayout.x = pos[0];
			mLayout.y = pos[1];

			// Measure
			int widthMeasureSpec;
			int heightMeasureSpec;
			LayoutParams params = mContent.getLayoutParams();
			// A WRAP_CONTENT side is measured unconstrained; any other side is fixed to the view's
			// current size. For example, a match_parent view now 300 px wide is measured at
			// exactly 300. The view must have layout params.
			if (params.width == LayoutParams.WRAP_CONTENT) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(0,
						MeasureSpec.UNSPECIFIED);
			} else {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(
						mContent.getWidth(), MeasureSpec.EXACTLY);
			}
			if (params.height == LayoutParams.WRAP_CONTENT) {
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(0,
						MeasureSpec.UNSPECIFIED);
			} else {
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(
						mContent.getHeight(), MeasureSpec.EXACTLY);
			}
			mContent.measure(widthMeasureSpec, heightMeasureSpec);

			// Layout
			mLayout.width = mContent.getMeasuredWidth();
			mLayout.height = mContent.getMeasuredHeight();
		}
	}

	public void setupMaskModal(boolean isModal) {
		// Non-modal lets touches outside the window reach windows behind it; modal clears the flag
		// so the panel receives them.
		if (!isModal) {
			mLayout.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		} else {
			mLayout.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		}
	}

	public void setupMaskDim(float maskDimAmount) {
		// Clamped to the range 0 to 1, so 1.5 becomes 1. A value of zero drops the dim flag
		// entirely.
		if (maskDimAmount < 0) {
			maskDimAmount = 0f;
		} else if (maskDimAmount > 1) {
			maskDimAmount = 1f;
		}
		mLayout.dimAmount = maskDimAmount;
		if (maskDimAmount != 0) {
			mLayout.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		} else {
			mLayout.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		}
	}

	public void setupViewAlpha(float viewAlphaAmount) {
		if (viewAlphaAmount < 0) {
			viewAlphaAmount = 0f;
		} else if (viewAlphaAmount > 1) {
			viewAlphaAmount = 1f;
		}
		// Clamped the same way; this alpha applies to the whole panel window.
		mLayout.alpha = viewAlphaAmount;
	}

	public void setupOutsideClose(boolean isOutsideClose,
			OnMaskClosedListener onMaskClosedListener) {
		this.mIsOutsideClose = isOutsideClose;
		this.mOnMaskClosedListener = onMaskClosedListener;
	}

	public void switchMask() {
		if (!mIsShow) {
			showMask();
		} else {
			hideMask();
		}
	}

	public void showMask() {
		if (mContent != null && !mIsShow) {
			mIsShow = true;
			// The content is detached first because a view can have only one parent, and addView
			// would throw if the view still had one.
			if (mParent != null) {
				mIndex = mParent.indexOfChild(mContent);
				mParent.removeView(mContent);
			}
			addView(mContent);

			WindowManager wm = (WindowManager) getContext().getSystemService(
					Context.WINDOW_SERVICE);
			wm.addView(this, mLayout);
		}
	}

	public void hideMask() {
		if (mContent != null && mIsShow) {
			mIsShow = false;
			// The window is removed first. The view is then re-added to its old parent at its
			// original index.
			WindowManager wm = (WindowManager) mContent.getContext()
					.getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(this);
			removeView(mContent);
			if (mParent != null) {
				// Math.min caps the index if the parent has fewer children now. For example, a
				// saved index of 3 with 2 children appends the view at index 2.
				mParent.addView(mContent, Math.min(mIndex, mParent.getChildCount()));
			}
		}
	}

	public boolean isShow() {
		return this.mIsShow;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes whatever size the window offers (0 when unspecified) and passes the same bounds to
		// the content.
		if (mContent != null) {
			// Self
			int width = getDefaultSize(0, widthMeasureSpec);
			int height = getDefaultSize(0, heightMeasureSpec);
			setMeasuredDimension(width, height);

			// Content
			int childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec,
					0, width);
			int childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec,
					0, height);
			mContent.measure(childWidthMeasureSpec, childHeightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mContent != null) {
			// The content fills the panel from its top-left corner.
			mContent.layout(0, 0, r - l, b - t);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mIsOutsideClose) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				float eventX = event.getX();
				float eventY = event.getY();
				// A down touch outside these bounds closes the mask when outside-close is enabled.
				if (eventX < getLeft() || eventX > getRight()
						|| eventY < getTop() || eventY > getBottom()) {
					hideMask();
					// Clears the static reference only for the instance the helpers created, so
					// showWindowMask works again.
					if (this == mMaskInstance) {
						mMaskInstance = null;
					}
					if (mOnMaskClosedListener != null) {
						mOnMaskClosedListener.onMaskClosed(mContent);
					}
					return true;
				}
			}
		}
		// Touches that do not close the mask are not consumed.
		return false;
	}

	public static interface OnMaskClosedListener {
		public void onMaskClosed(View view);
	}
}
