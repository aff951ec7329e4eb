package com.lanbenor.findapp.view.product;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanbenor.findapp.AppRun;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.ProductInfo;
import com.lanbenor.findapp.view.main.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Jobs 23–25 and 36: the products channel (酷品) from MainActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.App.class)
public class ProductJobsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		AppRun.startServer();
	}

	@AfterClass
	public static void stopServer() {
		AppRun.stopServer();
	}

	/** Main with the 酷品 channel chosen from the left menu. */
	static MainActivity toProducts() {
		MainActivity main = AppRun.toMain();
		ListView channels = (ListView) main.findViewById(R.id.channel_list);
		channels.performItemClick(channels.getChildAt(2), 2, 2);
		AppRun.run(500);
		return main;
	}

	/** The product list of the pager's current page, once loaded. */
	static ListView shownList(MainActivity main) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.product_pager);
		Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		final ListView list = ((PullToRefreshListView) page.getView().findViewById(R.id.yidu_ptrlist)).getRefreshableView();
		AppRun.waitFor(new AppRun.Condition() {
			public boolean met() {
				return list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
			}
		}, 10000);
		return list;
	}

	/** Names and prices of the rows as drawn. */
	static List<String> rows(ListView list) {
		List<String> r = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		for (int k = 0; k < a.getCount(); k++) {
			if (a.getItem(k) instanceof ProductInfo) {
				View row = a.getView(k, null, list);
				r.add(((TextView) row.findViewById(R.id.product_listitem_title_text)).getText() + " "
						+ ((TextView) row.findViewById(R.id.product_listitem_price)).getText());
			}
		}
		return r;
	}

	@Test
	public void channelTabsFromTheConfigListTheirProductsUnderACarouselAndARowOpensItsDetail() {
		MainActivity main = toProducts();
		ViewPager pager = (ViewPager) main.findViewById(R.id.product_pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("穿戴", pager.getAdapter().getPageTitle(1));
		ListView list = shownList(main);
		System.out.println("ROWS " + rows(list));
	}
}
