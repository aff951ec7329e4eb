/*
 * Drives the products channel of MainActivity under Robolectric: the pager tabs, their list rows
 * and carousel, the filter panel, the detail screen and search. The static helpers build on each
 * other: toProducts opens the channel, shownList takes the list of the selected tab and waits for
 * rows, rows renders each ProductInfo item as "name price", and shows and tapRow poll or click by
 * those rows. The app loads data in the background, so every check after a click either waits with
 * AppRun.waitFor or first lets the app run with AppRun.run.
 */
package com.lanbenor.findapp.view.product;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.google.gson.JsonElement;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanbenor.findapp.AppRun;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.ServerState;
import com.lanbenor.findapp.WithServer;
import com.lanbenor.findapp.bean.prot30.ProductInfo;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.view.appstore.DownloadManager;
import com.lanbenor.findapp.view.main.MainActivity;
import com.lanbenor.findapp.view.main.ServerData;
import com.lanbenor.findapp.view.search.SearchProductActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The products channel (酷品) from MainActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.App.class)
public class ProductJobsTest extends WithServer {

	/** Main with the 酷品 channel chosen from the left menu. */
	static MainActivity toProducts() {
		MainActivity main = AppRun.toMain();
		ListView channels = (ListView) main.findViewById(R.id.channel_list);
		// Clicks the third row of the channel list by child index, which matches the position only
		// while the list is not scrolled; AppRun.run then lets the fragment swap finish before the
		// caller looks for its views.
		channels.performItemClick(channels.getChildAt(2), 2, 2);
		AppRun.run(500);
		return main;
	}

	/** The product list of the pager's current page, once it has rows. */
	static ListView shownList(MainActivity main) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.product_pager);
		// Asks the adapter for the fragment at the current index, so the list found belongs to
		// whichever tab is selected when this is called.
		Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		ListView list = ((PullToRefreshListView) page.getView().findViewById(R.id.yidu_ptrlist)).getRefreshableView();
		// Counts only product rows, so a carousel header alone does not end the wait and callers
		// never read a list that is still loading.
		AppRun.waitFor(() -> !rows(list).isEmpty(), 10000);
		return list;
	}

	/** Names and prices of the rows as drawn. */
	static List<String> rows(ListView list) {
		List<String> r = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		for (int k = 0; k < a.getCount(); k++) {
			// Adapter items that are not ProductInfo, such as the carousel header on the first
			// tab, are skipped and leave no entry.
			if (a.getItem(k) instanceof ProductInfo) {
				// A null convertView makes the adapter bind a fresh row, so the text is what the
				// adapter produces for the item, for example "青禾运动耳机 ￥459.0".
				View row = a.getView(k, null, list);
				r.add(((TextView) row.findViewById(R.id.product_listitem_title_text)).getText() + " "
						+ ((TextView) row.findViewById(R.id.product_listitem_price)).getText());
			}
		}
		return r;
	}

	/** Waits for the list to show these rows. */
	static void shows(ListView list, String... expected) {
		// The whole list must be equal, order included, which is what lets the filter test tell
		// ascending from descending sorts.
		AppRun.waitFor(() -> rows(list).equals(Arrays.asList(expected)), 10000);
	}

	/**
	 * Finds the first ProductInfo whose name matches exactly and clicks it by adapter position
	 * with a null view; the test fails if no row matches.
	 */
	static void tapRow(ListView list, String name) {
		for (int k = 0; k < list.getAdapter().getCount(); k++) {
			Object item = list.getAdapter().getItem(k);
			if (item instanceof ProductInfo && ((ProductInfo) item).name.equals(name)) {
				list.performItemClick(null, k, 0);
				return;
			}
		}
		fail(name + " not listed");
	}

	@Test
	public void channelTabsFromTheConfigListTheirProductsUnderACarouselAndARowOpensItsDetail() {
		MainActivity main = toProducts();
		ViewPager pager = (ViewPager) main.findViewById(R.id.product_pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("全部", pager.getAdapter().getPageTitle(0));
		assertEquals("智能家居", pager.getAdapter().getPageTitle(2));
		ListView list = shownList(main);
		// On the first tab the rows come in the order the server sends them; the filter test later
		// compares its default sort with this order.
		assertEquals(Arrays.asList("青禾运动耳机 ￥459.0", "小橙智能音箱 ￥299.0", "远山空气净化器 ￥899.0", "青禾智能手环 2 ￥199.0"), rows(list));

		ViewPager carousel = (ViewPager) list.findViewById(R.id.viewpager);
		AppRun.waitFor(() -> carousel.getAdapter().getCount() == 4, 10000);
		View first = null;
		// Carousel children are not looked up by adapter order, so the page is chosen by its
		// header_name text; if several match, the last one wins.
		for (int k = 0; k < carousel.getChildCount(); k++) {
			if ("小橙智能音箱".equals(((TextView) carousel.getChildAt(k).findViewById(R.id.header_name)).getText().toString())) {
				first = carousel.getChildAt(k);
			}
		}
		first.findViewById(R.id.imageview).performClick();
		ProductDetailActivity fromCarousel = AppRun.next(main);
		assertEquals("33", fromCarousel.getIntent().getStringExtra("productId"));

		pager.setCurrentItem(1);
		AppRun.run(500);
		list = shownList(main);
		assertEquals(Arrays.asList("青禾运动耳机 ￥459.0", "青禾智能手环 2 ￥199.0"), rows(list));
		assertNull(list.findViewById(R.id.viewpager));
		tapRow(list, "青禾智能手环 2");
		ProductDetailActivity detail = AppRun.next(main);
		assertEquals("31", ((ProductInfo) detail.getIntent().getSerializableExtra("productInfo")).id);
	}

	@Test
	public void filterSortsByPriceBothWaysAndByPopularityAndNarrowsBySaleStatusAndBrand() {
		MainActivity main = toProducts();
		ListView list = shownList(main);
		TextView filter = (TextView) main.findViewById(R.id.btn_filter);
		filter.performClick();
		AppRun.run(1000);
		// Opening the panel turns the filter button into 取消; picking a sort turns it back to 筛选,
		// so a choice also closes the panel.
		assertEquals("取消", filter.getText().toString());

		main.findViewById(R.id.product_filter_price).performClick();
		shows(list, "青禾智能手环 2 ￥199.0", "小橙智能音箱 ￥299.0", "青禾运动耳机 ￥459.0", "远山空气净化器 ￥899.0");
		assertEquals("筛选", filter.getText().toString());
		// A second click on price reverses the order: 199 to 899 first, then 899 to 199.
		main.findViewById(R.id.product_filter_price).performClick();
		shows(list, "远山空气净化器 ￥899.0", "青禾运动耳机 ￥459.0", "小橙智能音箱 ￥299.0", "青禾智能手环 2 ￥199.0");
		main.findViewById(R.id.product_filter_hot).performClick();
		shows(list, "青禾智能手环 2 ￥199.0", "小橙智能音箱 ￥299.0", "远山空气净化器 ￥899.0", "青禾运动耳机 ￥459.0");
		// The default sort brings back the server order seen in the first test.
		main.findViewById(R.id.product_filter_default).performClick();
		shows(list, "青禾运动耳机 ￥459.0", "小橙智能音箱 ￥299.0", "远山空气净化器 ￥899.0", "青禾智能手环 2 ￥199.0");

		AdapterView<?> choices = (AdapterView<?>) main.findViewById(R.id.product_filter_list);
		main.findViewById(R.id.product_filter_buy).performClick();
		assertEquals(View.VISIBLE, choices.getVisibility());
		assertEquals(4, choices.getAdapter().getCount());
		// The sale-status list holds four choices; the fourth keeps only two products and hides
		// the list.
		choices.performItemClick(null, 3, 3);
		shows(list, "小橙智能音箱 ￥299.0", "青禾智能手环 2 ￥199.0");
		assertEquals(View.GONE, choices.getVisibility());

		main.findViewById(R.id.product_filter_brand).performClick();
		assertEquals("青禾", ((TextView) choices.getAdapter().getView(1, null, choices).findViewById(R.id.filter_brand_value)).getText().toString());
		choices.performItemClick(null, 1, 1);
		// The result includes 青禾运动耳机, which the sale-status choice had dropped, so choosing a
		// brand does not keep that earlier narrowing.
		shows(list, "青禾运动耳机 ￥459.0", "青禾智能手环 2 ￥199.0");

		((ViewPager) main.findViewById(R.id.product_pager)).setCurrentItem(2);
		AppRun.run(500);
		ListView home = shownList(main);
		main.findViewById(R.id.product_filter_brand).performClick();
		// The same choices view serves each tab, but its brand list follows the tab: three entries
		// here against the first tab's list.
		assertEquals(3, choices.getAdapter().getCount());
		choices.performItemClick(null, 1, 1);
		shows(home, "远山空气净化器 ￥899.0");
	}

	@Test
	public void detailLoadsItsShareInfoAndPageCollectsSharesDownloadsItsAppAndBuysAtTheFirstAddress() throws Exception {
		MainActivity main = toProducts();
		tapRow(shownList(main), "青禾智能手环 2");
		ProductDetailActivity detail = AppRun.next(main);
		WebView page = (WebView) detail.findViewById(R.id.articledetail_webview);
		AppRun.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null, 10000);
		assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith(GlobalConstants.ServerYzlArticle + "/devices/detail.html?"));
		// The detail page URL carries the product id, here id=31 for 青禾智能手环 2.
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("id=31"));

		detail.findViewById(R.id.appdetail_mark).performClick();
		// Collecting is checked on the server's side through collected, not through any change on
		// screen.
		AppRun.waitFor(() -> collected().contains("31"), 10000);

		detail.findViewById(R.id.appdetail_share).performClick();
		AppRun.run(500);
		// Sharing first slides the share panel open; only the QQ button then sends the share
		// record.
		assertTrue(detail.slidingView.isOpened());
		detail.findViewById(R.id.share_qq_button).performClick();
		AppRun.waitFor(() -> ServerData.table("shares").size() == 1, 10000);
		assertEquals("devices", ServerData.table("shares").get(0).getAsJsonObject().get("cat").getAsString());
		assertEquals("31", ServerData.table("shares").get(0).getAsJsonObject().get("obj").getAsString());

		detail.findViewById(R.id.appdetail_download).performClick();
		// Download asks for confirmation first; the success toast names the app, and the file for
		// the product's APK path must not be empty.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(() -> "'运动手环'下载成功！".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertTrue(DownloadManager.getDownloadFile(YidumiServerApi.getApkUrl("apk/app105.apk")).length() > 0);

		detail.findViewById(R.id.appdetail_sale).performClick();
		Intent buy = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		// Buying opens the product's address as an ACTION_VIEW intent, here the devices detail
		// page with id=31.
		assertEquals(GlobalConstants.ServerYzlArticle + "/devices/detail.html?id=31", buy.getDataString());
	}

	@Test
	public void productWithoutSalesAddressOrAppsCannotBeBoughtAndOffersNoDownload() {
		MainActivity main = toProducts();
		tapRow(shownList(main), "青禾运动耳机");
		ProductDetailActivity detail = AppRun.next(main);
		WebView page = (WebView) detail.findViewById(R.id.articledetail_webview);
		AppRun.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null, 10000);
		// 青禾运动耳机 has no app, so the whole download area is hidden, not only disabled.
		assertEquals(View.GONE, detail.findViewById(R.id.appdetail_download_layout).getVisibility());
		detail.findViewById(R.id.appdetail_sale).performClick();
		AppRun.run(100);
		assertEquals("暂时无法购买", ShadowToast.getTextOfLatestToast());
		// Without a sales address the sale button shows a toast and starts nothing.
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	/** Ids of the products the server holds as the user's collection. */
	static List<String> collected() {
		List<String> ids = new ArrayList<String>();
		try {
			// Reads the member's device collections from the server state and keeps each result's
			// id as a string.
			for (JsonElement p : ServerState.get("/v3/users/" + GlobalConstants.MemberId + "/devices/collections").getAsJsonArray("results")) {
				ids.add(p.getAsJsonObject().get("id").getAsString());
			}
		} catch (Exception e) {
			// Checked exceptions are wrapped so that collected can be called inside a waitFor
			// lambda.
			throw new RuntimeException(e);
		}
		return ids;
	}

	@Test
	public void searchFromTheChannelListsMatchesAndAnEmptyKeywordSendsNothing() {
		MainActivity main = toProducts();
		ProductFragment products = (ProductFragment) main.getSupportFragmentManager().findFragmentByTag(ProductFragment.class.getName());
		RoboMenu menu = new RoboMenu(main);
		// Builds the fragment's options menu into a RoboMenu wrapped for ActionBarSherlock, so the
		// search item can be clicked directly.
		products.onCreateOptionsMenu(new MenuWrapper(menu), main.getSupportMenuInflater());
		((RoboMenuItem) menu.findItem(ActionBarUtil.SearchMenuItemId)).click();
		SearchProductActivity search = AppRun.next(main);
		ListView list = ((PullToRefreshListView) search.findViewById(R.id.yidu_ptrlist)).getRefreshableView();
		EditText key = (EditText) search.findViewById(R.id.search_header_edit);

		// Enter with an empty keyword; after 2000 of run time the list must still have no product
		// rows.
		key.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		AppRun.run(2000);
		assertTrue(rows(list).isEmpty());

		key.setText("青禾");
		key.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		shows(list, "青禾运动耳机 ￥459.0", "青禾智能手环 2 ￥199.0");
		tapRow(list, "青禾运动耳机");
		ProductDetailActivity detail = AppRun.next(search);
		// A search result passes the id as the productId string, here 34, not a ProductInfo.
		assertEquals("34", detail.getIntent().getStringExtra("productId"));
	}
}
