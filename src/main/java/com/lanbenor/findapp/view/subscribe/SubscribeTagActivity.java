/*
 * Sets up a two-page subscription manager. A ViewPager is fed by MySubscribePagerAdapter. Two tab
 * views select pages 0 and 1 on click, and each page change marks the matching tab as selected.
 */
package com.lanbenor.findapp.view.subscribe;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.view.user.MySubscribePagerAdapter;

/**
 * 订阅管理: two pages, all article tags and all authors, each row with its subscribe button.
 */
public class SubscribeTagActivity extends SherlockFragmentActivity {
	private AQuery aq;
	/**
	 * Held as a field because the tab click listeners move it.
	 */
	private ViewPager pager;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscribe_recycle_layout);
		aq = new AQuery(this);
		ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_back, "订阅");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		pager = (ViewPager) findViewById(R.id.subscribe_viewpager);
		// No user id: the tag page lists all article tags and the author page all authors.
		pager.setAdapter(new MySubscribePagerAdapter(getSupportFragmentManager(), null));
		// Array index equals page index: btnInterest is page 0 and btnAuthor is page 1.
		final View[] tabs = { aq.id(R.id.btnInterest).getView(), aq.id(R.id.btnAuthor).getView() };
		for (int i = 0; i < tabs.length; i++) {
			// A final copy of the index for the anonymous listener.
			final int page = i;
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(page);
				}
			});
		}
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < tabs.length; i++) {
					tabs[i].setSelected(i == position);
				}
			}
		});
		// The first tab is marked by hand because onPageSelected does not fire for the starting
		// page.
		tabs[0].setSelected(true);
	}
}
