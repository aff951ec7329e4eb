/*
 * Lays out every adapter item side by side and moves the row with scrollX, coming to rest on item
 * positions. setAdapter and data changes rebuild all children in resetViews, reusing a few old
 * views. onLayout places the children and records mContentWidth, which getPageScroll uses to turn
 * an item index into a clamped scroll target. A move past the touch slop starts a drag that
 * follows the finger; on release, settle picks a page and mSettleRunnable steps the Scroller once
 * per frame. reportScroll updates the indicator and the listener after each layout, drag step and
 * settle step.
 */
package com.lanbenor.framework.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal list that holds a view for every adapter item in one row and moves by pages: after a
 * drag it settles on the nearest item, or on the next one in the direction of a fling. Items
 * without layout params fill the list's width, so each is one page.
 */
public class HorizonListView extends AdapterView<ListAdapter> {

	/**
	 * Where a settled item sits: at the left edge, or centred. When all items together are
	 * narrower than the list, ALIGN_CENTER centres the whole row.
	 */
	public enum PageMode {
		ALIGN_LEFT, ALIGN_CENTER
	}

	public interface OnScrollListener {
		public enum ScrollState {
			SCROLL_STATE_IDLE, SCROLL_STATE_TOUCH_SCROLL, SCROLL_STATE_FLING
		}

		/**
		 * TOUCH_SCROLL when a drag starts, FLING while the list settles on its page, IDLE once
		 * it has.
		 */
		public void onScrollStateChanged(HorizonListView view, ScrollState scrollState);

		/**
		 * Called on every layout, every step of a settle, and every move of a drag, also a
		 * drag against either end. firstVisibleItem is the leftmost item that shows.
		 */
		public void onScroll(HorizonListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount);
	}

	/**
	 * Length of the settle animation in ms, passed to startScroll.
	 */
	private static final int SETTLE_DURATION = 300;

	private ListAdapter mAdapter;
	/**
	 * Any change or invalidation rebuilds every item view, keeping mCurrentPage unless it now lies
	 * past the end.
	 */
	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			resetViews();
		}

		@Override
		public void onInvalidated() {
			resetViews();
		}
	};

	/** Item views kept from the last reset, handed back to the adapter as convertView. */
	private final List<View> mCachedViews = new ArrayList<View>();
	/**
	 * Caps how many old children resetViews keeps to offer back as convertView.
	 */
	private int mCacheViewLimit = 3;

	private PageMode mPageMode = PageMode.ALIGN_LEFT;
	private PageIndicator mPageIndicator;
	private OnScrollListener mOnScrollListener;
	private OnScrollListener.ScrollState mScrollState = OnScrollListener.ScrollState.SCROLL_STATE_IDLE;

	/**
	 * Item the list rests on; set by settle and setSelection, clamped by resetViews.
	 */
	private int mCurrentPage = 0;
	/**
	 * Width of all children together, set in onLayout; getPageScroll clamps scroll targets to it.
	 */
	private int mContentWidth = 0;

	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private final int mMinimumVelocity;
	private final int mMaximumVelocity;
	/**
	 * mDownX is checked against the slop; mLastX is the previous move's x, used for incremental
	 * scrolling; mDragging holds from startDrag until endTouch.
	 */
	private float mDownX;
	private float mLastX;
	private boolean mDragging;

	private final Runnable mSettleRunnable = new Runnable() {
		@Override
		public void run() {
			// computeScrollOffset advances the Scroller to now. While it still runs, the list
			// scrolls, reports and reschedules for the next frame; otherwise the settle is over.
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
				reportScroll();
				ViewCompat.postOnAnimation(HorizonListView.this, this);
			} else {
				setScrollState(OnScrollListener.ScrollState.SCROLL_STATE_IDLE);
			}
		}
	};

	public HorizonListView(Context context) {
		this(context, null);
	}

	public HorizonListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mDataSetObserver);
		// A new adapter always starts at the first item.
		mCurrentPage = 0;
		resetViews();
	}

	@Override
	public View getSelectedView() {
		// The child index equals the adapter position because resetViews adds one child per item
		// in order; returns null when the list is empty.
		return getChildAt(mCurrentPage);
	}

	@Override
	public void setSelection(int position) {
		// The position is stored as given. An index with no child makes getPageScroll return 0, so
		// the list then rests at the start.
		mCurrentPage = position;
		requestLayout();
	}

	public void setPageMode(PageMode mode) {
		mPageMode = mode;
		requestLayout();
	}

	/**
	 * Number of item views kept for reuse when the data changes.
	 */
	public void setCacheViewLimit(int limit) {
		mCacheViewLimit = limit;
		// Lowering the limit drops the most recently cached views first.
		while (mCachedViews.size() > mCacheViewLimit)
			mCachedViews.remove(mCachedViews.size() - 1);
	}

	/**
	 * The indicator shows the item count and the page the list is on.
	 */
	public void setPageIndicator(PageIndicator indicator) {
		mPageIndicator = indicator;
		// indicator must be non-null. It gets the current child count at once; later updates come
		// from resetViews and reportScroll.
		mPageIndicator.setPageCount(getChildCount());
		mPageIndicator.setPageSelected(mCurrentPage);
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	/**
	 * Builds a view for every item, passing the views of the last build back as convertView.
	 */
	private void resetViews() {
		// Walks down from the last child. With a limit of 3 and 5 old children, views 4, 3 and 2
		// are kept.
		for (int i = getChildCount() - 1; i >= 0 && mCachedViews.size() < mCacheViewLimit; i--)
			mCachedViews.add(getChildAt(i));
		// The InLayout variants skip a layout request per child; the single requestLayout below
		// covers the whole rebuild.
		removeAllViewsInLayout();

		int count = mAdapter != null ? mAdapter.getCount() : 0;
		for (int i = 0; i < count; i++) {
			// Takes from the end of the cache. In the example, item 0 gets old view 2, item 1 view
			// 3, item 2 view 4, and later items get null.
			View convertView = mCachedViews.isEmpty() ? null : mCachedViews.remove(mCachedViews.size() - 1);
			View child = mAdapter.getView(i, convertView, this);
			LayoutParams params = child.getLayoutParams();
			// A view without params fills the list's inner width and height, so it becomes one
			// page.
			if (params == null)
				params = generateDefaultLayoutParams();
			// Adding at index i keeps child order equal to item position.
			addViewInLayout(child, i, params, true);
		}
		// When the data shrinks from 5 items to 3 while on page 4, the page falls back to 2; an
		// empty adapter gives 0.
		if (mCurrentPage >= count)
			mCurrentPage = Math.max(0, count - 1);
		if (mPageIndicator != null)
			mPageIndicator.setPageCount(count);
		requestLayout();
		invalidate();
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width is taken whatever the spec mode, so the list always fills what the parent
		// offers.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int contentWidth = width - getPaddingLeft() - getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams params = child.getLayoutParams();
			int childWidthSpec;
			// MATCH_PARENT gets exactly the inner width, WRAP_CONTENT measures unbounded, and a
			// fixed size is used exactly.
			if (params.width == LayoutParams.MATCH_PARENT)
				childWidthSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY);
			else if (params.width == LayoutParams.WRAP_CONTENT)
				childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			else
				childWidthSpec = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
			// Height follows the standard child spec rules, with the vertical padding taken off.
			child.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec, paddingHeight, params.height));
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}

		// Tallest child plus padding, unless the parent fixes the height or caps it.
		int height = maxHeight + paddingHeight;
		if (heightMode == MeasureSpec.EXACTLY)
			height = MeasureSpec.getSize(heightMeasureSpec);
		else if (heightMode == MeasureSpec.AT_MOST)
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Children sit back to back from the left padding; the row can be far wider than the
			// list and is shown through scrollX.
			child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
					getPaddingTop() + child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
		// For example, three 480-px children give 1440.
		mContentWidth = left - getPaddingLeft();
		// Snapping only when no drag or settle is running keeps a relayout mid-gesture from making
		// the row jump.
		if (!mDragging && mScroller.isFinished())
			scrollTo(getPageScroll(mCurrentPage), 0);
		reportScroll();
	}

	/**
	 * Scroll position at which the item at page has settled.
	 */
	private int getPageScroll(int page) {
		View child = getChildAt(page);
		if (child == null)
			return 0;
		// Inner width available for showing items.
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int target = child.getLeft() - getPaddingLeft();
		if (mPageMode == PageMode.ALIGN_CENTER) {
			// When the whole row is narrower than the list, a negative scroll shifts it right by
			// half the spare space: a width of 480 and content of 300 give -90.
			if (mContentWidth <= width)
				return -(width - mContentWidth) / 2;
			// Moves the target left so the child's centre meets the list's centre.
			target -= (width - child.getWidth()) / 2;
		}
		// Clamped to between 0 and contentWidth minus width. With 480-px items in a 480 list, item
		// 2 at left 960 gives 960, which is also the maximum.
		return Math.max(0, Math.min(target, Math.max(0, mContentWidth - width)));
	}

	private int getNearestPage() {
		int page = 0;
		for (int i = 1; i < getChildCount(); i++) {
			// Keeps the item whose rest position is closest to the current scroll; on a tie, the
			// lower index wins.
			if (Math.abs(getPageScroll(i) - getScrollX()) < Math.abs(getPageScroll(page) - getScrollX()))
				page = i;
		}
		return page;
	}

	private void reportScroll() {
		// The visible window in content coordinates, since children are laid out without the
		// scroll applied.
		int left = getScrollX() + getPaddingLeft();
		int right = getScrollX() + getWidth() - getPaddingRight();
		int first = -1;
		int visible = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// An item counts as visible if any part of it overlaps the window. At scrollX 240,
			// with 480-px items and width 480, items 0 and 1 show.
			if (child.getRight() > left && child.getLeft() < right) {
				if (first < 0)
					first = i;
				visible++;
			}
		}
		if (mPageIndicator != null)
			mPageIndicator.setPageSelected(getNearestPage());
		// first stays -1 when nothing shows and is reported as 0.
		if (mOnScrollListener != null)
			mOnScrollListener.onScroll(this, Math.max(first, 0), visible, getChildCount());
	}

	private void setScrollState(OnScrollListener.ScrollState state) {
		// The listener hears only real changes, so repeated IDLE calls from settle and the
		// runnable are reported once.
		if (mScrollState != state) {
			mScrollState = state;
			if (mOnScrollListener != null)
				mOnScrollListener.onScrollStateChanged(this, state);
		}
	}

	private void startDrag(float x) {
		mDragging = true;
		mLastX = x;
		// Stops any settle in progress so the finger takes over from the current position.
		mScroller.abortAnimation();
		removeCallbacks(mSettleRunnable);
		// Keeps ancestors from taking over the gesture while the list drags.
		getParent().requestDisallowInterceptTouchEvent(true);
		setScrollState(OnScrollListener.ScrollState.SCROLL_STATE_TOUCH_SCROLL);
	}

	/**
	 * Settles on the nearest page, or on the next one towards which the list was flung.
	 */
	private void settle(float velocity) {
		int page = getNearestPage();
		// A negative velocity is a leftward fling toward higher items. It steps past the nearest
		// page only when that page's rest position is already behind the scroll in the fling's
		// direction, so a fling never moves more than one item beyond the nearest.
		if (velocity < -mMinimumVelocity && getPageScroll(page) <= getScrollX() && page < getChildCount() - 1)
			page++;
		else if (velocity > mMinimumVelocity && getPageScroll(page) >= getScrollX() && page > 0)
			page--;
		mCurrentPage = page;
		// For example, at scrollX 600 with 480-px pages and a slow release, page 1 is nearest and
		// dx is -120.
		int dx = getPageScroll(page) - getScrollX();
		// Already at rest: no animation runs, and the state goes straight to idle.
		if (dx == 0) {
			setScrollState(OnScrollListener.ScrollState.SCROLL_STATE_IDLE);
			reportScroll();
			return;
		}
		setScrollState(OnScrollListener.ScrollState.SCROLL_STATE_FLING);
		mScroller.startScroll(getScrollX(), 0, dx, 0, SETTLE_DURATION);
		// The settle is stepped by reposting mSettleRunnable each frame, not through
		// computeScroll.
		ViewCompat.postOnAnimation(this, mSettleRunnable);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The down position is recorded here too, because a child may take the down event,
			// leaving this as the only place the list sees it.
			mDownX = mLastX = ev.getX();
			// A touch on a settling list catches it.
			if (!mScroller.isFinished())
				startDrag(ev.getX());
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop)
				startDrag(ev.getX());
			break;
		}
		// Moves seen while intercepting feed the tracker so the fling velocity includes them.
		// Returning true takes the rest of the gesture from the children.
		if (mDragging) {
			if (mVelocityTracker == null)
				mVelocityTracker = VelocityTracker.obtain();
			mVelocityTracker.addMovement(ev);
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The tracker may already exist from onInterceptTouchEvent.
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			if (!mScroller.isFinished())
				startDrag(ev.getX());
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop)
				startDrag(ev.getX());
			if (mDragging) {
				// Scrolls by the finger's movement since the last event, clamped between the first
				// and last items' rest positions, so a drag against either end goes no further.
				int scrollX = getScrollX() + (int) (mLastX - ev.getX());
				mLastX = ev.getX();
				int min = getPageScroll(0);
				int max = getPageScroll(getChildCount() - 1);
				scrollTo(Math.max(min, Math.min(scrollX, max)), 0);
				reportScroll();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				// 1000 gives pixels per second, capped at the system maximum fling velocity.
				mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
				settle(mVelocityTracker.getXVelocity());
			} else {
				// A touch that never passed the slop is a click on the item under it.
				performClickAt(ev.getX());
			}
			endTouch();
			break;
		// A cancelled drag settles on the nearest page, with no fling.
		case MotionEvent.ACTION_CANCEL:
			if (mDragging)
				settle(0);
			endTouch();
			break;
		}
		return true;
	}

	/**
	 * The tracker goes back to its pool and is obtained again on the next gesture.
	 */
	private void endTouch() {
		mDragging = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private void performClickAt(float x) {
		// Touch x is in view coordinates; adding scrollX maps it onto the laid-out children.
		int contentX = (int) x + getScrollX();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (contentX >= child.getLeft() && contentX < child.getRight()) {
				performItemClick(child, i, mAdapter.getItemId(i));
				return;
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the settle loop from reposting itself once the view leaves the window.
		removeCallbacks(mSettleRunnable);
		super.onDetachedFromWindow();
	}
}
