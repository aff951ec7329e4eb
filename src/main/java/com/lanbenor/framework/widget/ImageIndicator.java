/*
 * Page indicator that draws one drawable per page in a horizontal row, using the selected drawable
 * at the selected index and the normal drawable elsewhere. Count, spacing and both drawables come
 * from XML attributes. Construction throws IllegalArgumentException if either drawable is missing.
 * Each slot takes the normal drawable's intrinsic size, and the row is centered horizontally
 * inside the padding, starting at the top padding.
 */
package com.lanbenor.framework.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.lanbenor.framework.R;

public class ImageIndicator extends View implements PageIndicator {

	private int count = 0;
	private int selected = 0;
	private int space = 9;
	private int imageWidth = 0;
	private int imageHeight = 0;

	private final Drawable selectedImage;
	private final Drawable normalImage;

	private final Rect mRect = new Rect();

	public ImageIndicator(Context context, AttributeSet attrs)
			throws IllegalArgumentException {
		super(context, attrs);

		final TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.ImageIndicator);
		count = typedArray.getInteger(R.styleable.ImageIndicator_indicator_count, count);
		space = typedArray.getDimensionPixelSize(R.styleable.ImageIndicator_indicator_space, space);
		selectedImage = typedArray.getDrawable(R.styleable.ImageIndicator_image_selected);
		normalImage = typedArray.getDrawable(R.styleable.ImageIndicator_image_normal);
		typedArray.recycle();

		if (count < 0)
			count = 0;

		if (selectedImage == null || normalImage == null)
			throw new IllegalArgumentException(
					"Attribute image_selected or image_normal must be specified.");

		// Both drawables are drawn into bounds of this size, so the selected drawable is stretched
		// to match the normal one.
		imageHeight = normalImage.getIntrinsicHeight();
		imageWidth = normalImage.getIntrinsicWidth();
	}

	@Override
	public void setPageSelected(int position) {
		// Skips the redraw when unchanged. An out-of-range position makes every slot use the
		// normal drawable.
		if (selected == position)
			return;
		selected = position;
		invalidate();
	}

	@Override
	public int getPageSelected() {
		return selected;
	}

	@Override
	public void setPageCount(int count) {
		if (count < 0)
			count = 0;
		if (this.count == count)
			return;
		this.count = count;
		// A new count changes the wanted width, so layout is requested before the redraw.
		requestLayout();
		invalidate();
	}

	@Override
	public int getPageCount() {
		return count;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (count > 0) {
			mRect.top = getPaddingTop();
			mRect.bottom = mRect.top + imageHeight;
			// The left edge is the left padding plus half the leftover width, using integer
			// division. Example: width 100, no padding, three 20 px images, space 9: the row is
			// 78, the leftover is 22, and the slots start at 11, 40 and 69.
			mRect.left = getPaddingLeft()
					+ (getWidth() - getPaddingLeft() - getPaddingRight() - count
							* imageWidth - (count - 1) * space) / 2;
			mRect.right = mRect.left + imageWidth;

			for (int i = 0; i < count; i++) {
				// The first slot past the right padding ends the loop. Slots starting left of the
				// padding are not drawn but still shift the rectangle.
				if (mRect.right > getWidth() - getPaddingRight())
					break;
				if (mRect.left >= getPaddingLeft()) {
					Drawable image = i == selected ? selectedImage : normalImage;
					image.setBounds(mRect);
					image.draw(canvas);
				}
				mRect.offset(imageWidth + space, 0);
			}
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec),
				measureHeight(heightMeasureSpec));
	}

	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// The width is padding plus all image widths, with gaps added only for a positive
			// count, capped by the spec size under AT_MOST.
			result = getPaddingLeft() + getPaddingRight() + imageWidth * count;
			if (count > 0)
				result += (count - 1) * space;
			if (specMode == MeasureSpec.AT_MOST)
				result = Math.min(result, specSize);
		}

		return result;
	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// The height is padding plus one image height, capped under AT_MOST.
			result = getPaddingTop() + getPaddingBottom() + imageHeight;
			if (specMode == MeasureSpec.AT_MOST)
				result = Math.min(result, specSize);
		}

		return result;
	}
}
