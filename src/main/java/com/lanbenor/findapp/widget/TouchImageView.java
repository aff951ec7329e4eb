package com.lanbenor.findapp.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that fits its picture in the middle, zooms it with two fingers up to MAX_SCALE and
 * pans it with one finger while zoomed. A zoomed picture keeps the touches from its parent, so a
 * pager pages only while the picture is at its fitted size.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_SCALE = 3f;

	private final Matrix mMatrix = new Matrix();
	private final RectF mRect = new RectF();
	private ScaleGestureDetector mScaleDetector;
	/** Zoom relative to the fitted size. */
	private float mScale = 1f;
	private float mLastX, mLastY;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = Math.max(1f, Math.min(mScale * detector.getScaleFactor(), MAX_SCALE));
				float factor = scale / mScale;
				mScale = scale;
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				fixTranslation();
				return true;
			}
		});
		fitImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	private int getViewWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int getViewHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	/**
	 * Scales the picture to fit and centres it, which resets any zoom.
	 */
	private void fitImage() {
		// The ImageView constructor sets a drawable from XML before this class's fields exist.
		if (mScaleDetector == null)
			return;
		Drawable drawable = getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
				|| getViewWidth() <= 0 || getViewHeight() <= 0)
			return;
		int dw = drawable.getIntrinsicWidth();
		int dh = drawable.getIntrinsicHeight();
		float scale = Math.min(getViewWidth() / (float) dw, getViewHeight() / (float) dh);
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate((getViewWidth() - dw * scale) / 2, (getViewHeight() - dh * scale) / 2);
		mScale = 1f;
		setImageMatrix(mMatrix);
	}

	/**
	 * Keeps a picture larger than the view covering it and a smaller one centred.
	 */
	private void fixTranslation() {
		Drawable drawable = getDrawable();
		if (drawable == null)
			return;
		mRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mMatrix.mapRect(mRect);
		float dx, dy;
		if (mRect.width() <= getViewWidth())
			dx = (getViewWidth() - mRect.width()) / 2 - mRect.left;
		else
			dx = Math.max(getViewWidth() - mRect.right, Math.min(0, -mRect.left));
		if (mRect.height() <= getViewHeight())
			dy = (getViewHeight() - mRect.height()) / 2 - mRect.top;
		else
			dy = Math.max(getViewHeight() - mRect.bottom, Math.min(0, -mRect.top));
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Panning goes on from the finger that stays down.
			int index = event.getActionIndex() == 0 ? 1 : 0;
			mLastX = event.getX(index);
			mLastY = event.getY(index);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				fixTranslation();
			}
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		}
		getParent().requestDisallowInterceptTouchEvent(mScale > 1f);
		return true;
	}
}
