/*
 * Shows the current choice in a TextView among this FrameLayout's children and, when clicked,
 * opens a PopupWindow holding a ListView fed by a ListAdapter. Both views come from layout and
 * view IDs, given as XML attributes or through the setters. The list layout is wrapped in a
 * PopupContainer and becomes the popup content. Picking a row dismisses the popup, records the
 * index and text, and updates the TextView and the list's checked row. The caller's item listener
 * is told only when the index changed.
 */
package com.lanbenor.framework.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanbenor.framework.R;

public class DropDownList extends FrameLayout implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private ListAdapter mListAdapter;
	private TextView mTextView;
	private ListView mListView;
	private PopupWindow mDropDownList;
	/**
	 * Popup size as a layout dimension, either MATCH_PARENT, WRAP_CONTENT or a pixel size, applied
	 * each time the popup opens.
	 */
	private int mDropDownWidth = LayoutParams.WRAP_CONTENT;
	private int mDropDownHeight = LayoutParams.WRAP_CONTENT;

	/**
	 * Index -1 with null text means nothing is selected.
	 */
	private String mSelectionText = null;
	private int mSelectionIndex = -1;

	private AdapterView.OnItemClickListener mOnItemClickListener;
	private OnClickListener mOnClickListener;

	public DropDownList(Context context) {
		this(context, null);
	}

	public DropDownList(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DropDownList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The popup takes focus, closes on outside touches and does not need the soft keyboard.
		mDropDownList = new PopupWindow(context, attrs, defStyle);
		mDropDownList.setFocusable(true);
		mDropDownList.setOutsideTouchable(true);
		mDropDownList
				.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

		// Registers through super because setOnClickListener is overridden to only store the
		// caller's listener.
		super.setOnClickListener(this);

		final TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.DropDownList);

		// A missing layout attribute reads as -1, which the setters treat as nothing to inflate.
		// The text layout is inflated into this view and the list layout into the popup.
		setTextViewResource(
				typedArray.getResourceId(R.styleable.DropDownList_textViewLayout, -1),
				typedArray.getResourceId(R.styleable.DropDownList_textViewId, -1));
		setListViewResource(
				typedArray.getResourceId(R.styleable.DropDownList_listViewLayout, -1),
				typedArray.getResourceId(R.styleable.DropDownList_listViewId, -1));
		mDropDownWidth = typedArray
				.getLayoutDimension(
						R.styleable.DropDownList_dropDownWidth,
						ViewGroup.LayoutParams.WRAP_CONTENT);
		mDropDownHeight = typedArray
				.getLayoutDimension(
						R.styleable.DropDownList_dropDownHeight,
						ViewGroup.LayoutParams.WRAP_CONTENT);

		typedArray.recycle();
	}

	public TextView getTextView() {
		return mTextView;
	}

	public ListView getListView() {
		return mListView;
	}

	public void setListAdapter(ListAdapter adapter) {
		mListAdapter = adapter;
		if (mListView != null)
			mListView.setAdapter(adapter);
	}

	public ListAdapter getListAdapter() {
		return mListAdapter;
	}

	public void setTextViewResId(int id) {
		try {
			// Looks among this view's children. A view with that ID that is not a TextView throws
			// IllegalStateException.
			mTextView = (TextView) findViewById(id);
		} catch (ClassCastException e) {
			Log.e("DropDownList",
					"You must supply a resource ID for a TextView");
			throw new IllegalStateException(
					"DropDownList requires the resource ID to be a TextView",
					e);
		}
	}

	public void setTextViewResource(int resId, int id) {
		// A positive layout ID is inflated as children of this view before the TextView lookup, so
		// the ID can refer to a view inside it.
		if (resId > 0) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			inflater.inflate(resId, this);
			requestLayout();
			invalidate();
		}
		setTextViewResId(id);
	}

	public void setListViewResId(int id) {
		try {
			// With no popup content yet, the ListView is taken from this view's children and moved
			// into a PopupContainer as content. Otherwise it is looked up inside the existing
			// content.
			View view = mDropDownList.getContentView();
			if (view == null) {
				mListView = (ListView) findViewById(id);
				if (mListView != null)
					mDropDownList.setContentView(new PopupContainer(mListView));
			} else {
				mListView = (ListView) view.findViewById(id);
			}
		} catch (ClassCastException e) {
			Log.e("DropDownList", "You must supply a resource ID for a ListView");
			throw new IllegalStateException(
					"DropDownList requires the resource ID to be a ListView", e);
		}

		// Binds the current adapter and routes row clicks here, so an adapter set before the
		// ListView is found still reaches it.
		if (mListView != null) {
			mListView.setAdapter(mListAdapter);
			mListView.setOnItemClickListener(this);
		}
	}

	public void setListViewResId(int layerId, int id) {
		// Moves an existing child with this ID out of this view and into the popup before the
		// ListView is looked up in it.
		if (layerId > 0) {
			View view = findViewById(layerId);
			if (view != null)
				mDropDownList.setContentView(new PopupContainer(view));
		}
		setListViewResId(id);
	}

	public void setListViewResource(int resId, int id) {
		if (resId > 0) {
			// Inflated without a parent and then wrapped as popup content, so the following lookup
			// finds the ListView inside it.
			View view = LayoutInflater.from(getContext()).inflate(resId, null);
			if (view != null)
				mDropDownList.setContentView(new PopupContainer(view));
		}
		setListViewResId(id);
	}

	public String getSelectionText() {
		return mSelectionText;
	}

	public int getSelectionIndex() {
		return mSelectionIndex;
	}

	public void setSelectionText(String item) {
		// Matches items by toString() and selects the first match. Null or unmatched text clears
		// the selection. Nothing happens until both the ListView and the adapter exist.
		if (mListView != null && mListAdapter != null) {
			for (int i = 0; item != null && i < mListAdapter.getCount(); i++) {
				Object obj = mListAdapter.getItem(i);
				if (obj != null && item.equals(obj.toString())) {
					setSelectionData(i, item);
					return;
				}
			}
			setSelectionData(-1, null);
		}
	}

	public void setSelectionIndex(int index) {
		if (mListView != null && mListAdapter != null) {
			// An index outside 0..count-1 clears the selection to -1 and null text.
			if (index >= 0 && index < mListAdapter.getCount())
				setSelectionData(index, mListAdapter.getItem(index).toString());
			else
				setSelectionData(-1, null);
		}
	}

	private void setSelectionData(int index, String item) {
		mSelectionIndex = index;
		mSelectionText = item;
		if (mTextView != null)
			mTextView.setText(item);

		if (mListView != null) {
			mListView.requestFocusFromTouch();
			mListView.setSelection(index);
			mListView.setItemChecked(index, true);
		}
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		mOnClickListener = l;
	}

	@Override
	public void onClick(View v) {
		// Opens only when a ListView exists and the popup is not already showing.
		if (mListView != null && !mDropDownList.isShowing())
			showDropDownList();
	}

	private void showDropDownList() {
		// A layout mode of 0 makes the popup keep the width or height set explicitly with setWidth
		// or setHeight.
		int widthSpec = 0;
		int heightSpec = 0;

		// A WRAP_CONTENT width becomes this view's inner width. Example: width 300 with 10 px
		// padding on each side gives a 280 px popup.
		if (mDropDownWidth == ViewGroup.LayoutParams.MATCH_PARENT) {
			widthSpec = ViewGroup.LayoutParams.MATCH_PARENT;
		} else if (mDropDownWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
			mDropDownList.setWidth(getWidth() - getPaddingLeft()
					- getPaddingRight());
		} else {
			mDropDownList.setWidth(mDropDownWidth);
		}

		if (mDropDownHeight == ViewGroup.LayoutParams.MATCH_PARENT) {
			heightSpec = ViewGroup.LayoutParams.MATCH_PARENT;
		} else if (mDropDownHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
			heightSpec = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else {
			mDropDownList.setHeight(mDropDownHeight);
		}

		mDropDownList.setWindowLayoutMode(widthSpec, heightSpec);
		mDropDownList.showAsDropDown(this);

		if (mOnClickListener != null)
			mOnClickListener.onClick(mTextView);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		mOnItemClickListener = l;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		// The popup closes on every row click, even for the row already selected.
		mDropDownList.dismiss();

		// Re-picking the current row neither resets the selection nor calls the listener.
		if (mSelectionIndex != index) {
			String selected = null;

			if (mListAdapter != null) {
				Object obj = mListAdapter.getItem(index);
				selected = obj != null ? obj.toString() : null;
			}

			setSelectionData(index, selected);

			// change selection, call back
			if (mOnItemClickListener != null)
				mOnItemClickListener.onItemClick(parent, view, index, id);
		}
	}

	/**
	 * Detaches the child from any current parent before adding it, since a view can have only one
	 * parent. It then fills the container.
	 */
	private class PopupContainer extends FrameLayout {
		public PopupContainer(View child) {
			super(child.getContext());

			ViewParent parent = child.getParent();
			if (parent != null && parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(child);
			}

			addView(child, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean ret = true;

			int x = (int) event.getX();
			int y = (int) event.getY();

			// A down event outside the container's bounds, or an ACTION_OUTSIDE event, dismisses
			// the popup and is consumed. Other events go to FrameLayout.
			if (event.getAction() == MotionEvent.ACTION_DOWN
					&& (x < 0 || x >= getWidth() || y < 0 || y >= getHeight())) {
				mDropDownList.dismiss();
			} else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
				mDropDownList.dismiss();
			} else {
				ret = super.onTouchEvent(event);
			}

			return ret;
		}
	}
}
