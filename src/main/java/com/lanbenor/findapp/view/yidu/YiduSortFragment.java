/*
 * Hosts two rank tabs for a channel and swaps the chosen tab's content into a container.
 * onCreateView wires the tab clicks and then selects the first tab. setTab updates the tab images
 * and calls showContent for the chosen index. Tab i shows children[i] of the channel. Each child's
 * view is built once, chosen by comparing its name with two fixed titles, and is kept in
 * sortViewArr for later switches.
 */
package com.lanbenor.findapp.view.yidu;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.ChannelInfo;
import com.lanbenor.findapp.utils.TagUtil;

public class YiduSortFragment extends Fragment {
	private static final String TAG = TagUtil.getTag(YiDuFragment.class);
	
	private static final int PAGE_NUM = 15;
	
	private AQuery aq;
	private Activity mActivity;
	private ChannelInfo mChannelInfo;

	private View[] sortViewArr;
	private Fragment[] fragmentArr;
	
	/**
	 * Resource ids for one tab: the tab view and its selected and unselected images.
	 */
	class TabRes {
		int tabid;
		int sel_bgid;
		int unsel_bgid;
		
		TabRes(int tabid, int sel_bgid, int unsel_bgid) {
			this.tabid = tabid;
			this.sel_bgid = sel_bgid;
			this.unsel_bgid = unsel_bgid;
		}
	}
	
	/**
	 * The order must match tabResArr. setTab compares each ordinal with the array index, and the
	 * click handler maps the index back through values().
	 */
	public enum Sort {hot_article, yidu_fans};
    private Sort mSort;
	private TabRes[] tabResArr = {new TabRes(R.id.yidu_sort_tableft, R.drawable.tableft_selected, R.drawable.tableft_unselected),
			new TabRes(R.id.yidu_sort_tabright, R.drawable.tabright_selected, R.drawable.tabright_unselected)
	};

	public YiduSortFragment() {

	}

	public static YiduSortFragment newInstance(final ChannelInfo channelInfo) {
		final YiduSortFragment f = new YiduSortFragment();
		final Bundle args = new Bundle();
		args.putSerializable("channelInfo", channelInfo);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mChannelInfo stays null without arguments, and showContent reads it when the first tab
		// is selected.
		mChannelInfo = (getArguments() != null) ? (ChannelInfo) getArguments().getSerializable("channelInfo") : null;
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		mActivity = getActivity();
		final View swipeView = inflater.inflate(R.layout.yidu_sort, container, false);
		aq = new AQuery(mActivity, swipeView);
        
        initDisplay();
        initData();
		return swipeView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// keeps the saved state non-empty as a platform bug workaround
	    outState.putString("FIX_ANDROID_BUG_19917", "dummy");
	    super.onSaveInstanceState(outState);
	}

	private void initDisplay() {
		// One slot per tab. It is reset on each view creation, so views are rebuilt then.
		sortViewArr = new View[tabResArr.length];
		for (int i=0; i<tabResArr.length; i++) {
			// A separate copy is needed because the loop variable cannot be captured by the
			// listener.
			final int idx = i;
			aq.id(tabResArr[i].tabid).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setTab(Sort.values()[idx]);
				}
				
			});
		}
		
		// The first tab is selected each time the view is created.
		setTab(Sort.hot_article);
	}

	private void initData() {
		// do nothing now
	}

	private void setTab(Sort sort) {
		mSort = sort;
		
		for (int i=0; i<tabResArr.length; i++) {
			if (i == mSort.ordinal()) {
				aq.id(tabResArr[i].tabid).image(tabResArr[i].sel_bgid);
				
				showContent(i);
			} else {
				aq.id(tabResArr[i].tabid).image(tabResArr[i].unsel_bgid);
			}
		}
	}
	
	private void showContent(int idx) {
		getChildFragmentManager();

        // A channel with no children, or with fewer than idx+1 children, leaves the container
        // unchanged.
        if (mChannelInfo.children == null || idx >= mChannelInfo.children.length) {
        	return;
        }

        // A view is built only once per index. A name that matches neither title leaves the slot
        // null, so it is tried again on the next selection.
        if (sortViewArr[idx] == null) {        	
        	if (mChannelInfo.children[idx].name.equalsIgnoreCase("热文周榜")) {
        		sortViewArr[idx] = new YiduSortHotView(mActivity, mChannelInfo.children[idx]).getView();
        	} else if (mChannelInfo.children[idx].name.equalsIgnoreCase("蜜柚周榜")) {
        		sortViewArr[idx] = new YiduSortAuthorView(mActivity, mChannelInfo.children[idx]).getView();
        	}
        }
        
        if (sortViewArr[idx] == null) {
        	return;
        }
        
    	// Only the chosen child stays attached. removeAllViews detaches the previous one, and
    	// sortViewArr keeps it for reuse.
    	ViewGroup vg = (ViewGroup) aq.id(R.id.yidu_sort_list_layout).getView();
        vg.removeAllViews();
        vg.addView(sortViewArr[idx]);
	}
}
