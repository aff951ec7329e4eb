/*
 * Draws a horizontal row of filled circles, one per page, with the selected page's circle in its
 * own color. Radius, spacing, count and colors come from XML attributes. A pager updates count and
 * selection through PageIndicator. Measuring sizes the row to fit when the parent allows, and
 * drawing centers it inside the padding.
 */
package com.lanbenor.framework.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lanbenor.framework.R;

public class CircleIndicator extends View implements PageIndicator {

	private int count = 0;
	private int selected = 0;

	private float space = 9;
	private float radius = 9;

	private int point_normal_color = Color.parseColor("#666666");
	private int point_selected_color = Color.parseColor("#000000");

	private final Paint paint = new Paint();

	public CircleIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.CircleIndicator);
		count = typedArray.getInteger(R.styleable.CircleIndicator_indicator_count, count);
		space = typedArray.getDimension(R.styleable.CircleIndicator_indicator_space, space);
		radius = typedArray.getDimension(R.styleable.CircleIndicator_point_radius, radius);
		point_normal_color = typedArray.getColor(R.styleable.CircleIndicator_point_normal_color, point_normal_color);
		point_selected_color = typedArray.getColor(R.styleable.CircleIndicator_point_selected_color,
				point_selected_color);
		typedArray.recycle();

		// Clamps attribute values: a radius under 1 becomes 1 and a negative count becomes 0.
		// Spacing is not clamped.
		if (radius < 1)
			radius = 1;
		if (count < 0)
			count = 0;
	}

	@Override
	public void setPageSelected(int position) {
		// Skips the redraw when nothing changed. The position is not range-checked, so an index
		// outside 0..count-1 leaves every circle in the normal color.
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
		// A new count changes the wanted width, so layout is requested as well as a redraw.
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
		paint.setAntiAlias(true);
		// The first circle's center is the left padding, plus one radius, plus half the width left
		// over after the row. Example: width 100, no padding, radius 9, space 9, count 3: the row
		// is 54+18=72, the leftover is 28, and the centers fall at 23, 50 and 77.
		float xCenter = getPaddingLeft()
				+ radius
				+ (getWidth() - getPaddingLeft() - getPaddingRight() - 2
						* radius * count - space * (count - 1)) / 2;
		float yCenter = getPaddingTop()
				+ (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

		for (int i = 0; i < count; i++) {
			// If the row is wider than the content area, the leftover is negative. Circles left of
			// the padding are skipped but still advance the center, and the first circle past the
			// right padding ends the loop.
			if (radius + xCenter > (getWidth() - getPaddingRight()))
				break;
			if (xCenter - radius < getPaddingLeft()) {
				xCenter += radius * 2 + space;
				continue;
			}
			paint.setColor(i == selected ? point_selected_color
					: point_normal_color);
			canvas.drawCircle(xCenter, yCenter, radius, paint);
			xCenter += radius * 2 + space;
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
		// EXACTLY takes the given size. Otherwise the width is padding, plus all diameters, plus
		// the gaps, plus one pixel, capped by the spec size under AT_MOST.
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			result = getPaddingLeft() + getPaddingRight()
					+ (int) (2 * radius * count) + 1;
			// The gap term is only added for a positive count, so zero circles do not subtract one
			// space.
			if (count > 0)
				result += (int) (space * (count - 1));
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
			// The wanted height is padding plus one diameter plus one pixel, using the same
			// EXACTLY and AT_MOST rules as the width.
			result = getPaddingTop() + getPaddingBottom() + (int) (2 * radius) + 1;

			if (specMode == MeasureSpec.AT_MOST)
				result = Math.min(result, specSize);
		}
		return result;
	}
}
