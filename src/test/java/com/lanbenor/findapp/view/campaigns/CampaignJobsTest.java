/*
 * Robolectric tests that drive the app's campaign screens from the main activity: the campaign
 * list, a campaign's web page, the sign-up form, search, and the user's own campaigns. Each test
 * starts from AppRun.toMain and acts through views and shadows. It waits for background work with
 * AppRun.run or AppRun.waitFor, then checks both the views and the server JSON read with
 * ServerState.get. The private helpers find rows by campaign name among the adapter's items, so
 * list headers and footers never shift the checks.
 */
package com.lanbenor.findapp.view.campaigns;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.lanbenor.findapp.ServerState.get;
import static com.lanbenor.findapp.ServerState.post;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.lanbenor.findapp.AppRun;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.WithServer;
import com.lanbenor.findapp.bean.prot30.CampaignInfo;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.view.main.MainActivity;
import com.lanbenor.findapp.view.search.SearchCampaignsActivity;
import com.lanbenor.findapp.view.user.MyCampaignsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The campaigns channel (活动) and my campaigns, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.App.class)
public class CampaignJobsTest extends WithServer {

	/**
	 * A row shows its sign-up count only when its signed layout is visible, so the campaign that
	 * has not started yields the status alone. Every row is also checked to hide its sign-up
	 * button.
	 */
	@Test
	public void listShowsEachCampaignsStatusAndSignUpsAndARowOpensItsPage() {
		MainActivity main = AppRun.toMain();
		final ListView list = openCampaigns(main);

		assertEquals("进行中 1", row(list, "夏日晒图大赛"));
		assertEquals("已结束 0", row(list, "新年应用推荐征集"));
		assertEquals("未开始", row(list, "智能家居体验官招募"));

		CampaignDetailActivity page = AppRun.next(click(list, "新年应用推荐征集", main));
		assertEquals("/pages/campaigns/detail.html?id=72", page.getIntent().getStringExtra("url").replaceFirst("^http://[^/]*", ""));
	}

	@Test
	public void campaignPageShowsTheUrlWithTheUserAndOpensReloadsAndShares() {
		MainActivity main = AppRun.toMain();
		ListView list = openCampaigns(main);
		CampaignDetailActivity page = AppRun.next(click(list, "夏日晒图大赛", main));
		// The pause lets the page load its URL before the shadow's last loaded URL is read.
		AppRun.run(500);

		String url = page.getIntent().getStringExtra("url");
		WebView web = ((PullToRefreshWebView) page.findViewById(R.id.articledetail_webview)).getRefreshableView();
		String shown = shadowOf(web).getLastLoadedUrl();
		// Only the start and end of the URL are pinned: the url extra plus the client marker
		// first, then the token and user id last. Whatever lies between is left free.
		assertTrue(shown, shown.startsWith(url + "&_client=7"));
		assertTrue(shown, shown.endsWith("&_token=" + GlobalConstants.device_token + "&userid=" + GlobalConstants.MemberId));

		// The open button must start ACTION_VIEW with the exact URL shown, appended parameters
		// included.
		page.findViewById(R.id.ad_open).performClick();
		Intent browser = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(shown, browser.getDataString());

		page.findViewById(R.id.ad_update).performClick();
		assertEquals(1, shadowOf(web).getReloadInvocations());

		// Sharing first opens the sliding panel. A QQ share then toasts its success and closes the
		// panel again.
		page.findViewById(R.id.ad_share_button).performClick();
		AppRun.run(500);
		assertTrue(page.slidingView.isOpened());
		page.findViewById(R.id.share_qq_button).performClick();
		AppRun.run(500);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertFalse(page.slidingView.isOpened());

		// Turning the phone rebuilds the page with its share panel.
		ActivityController<CampaignDetailActivity> turned = Robolectric.buildActivity(CampaignDetailActivity.class, page.getIntent()).setup();
		// A fresh controller built from the same intent allows configurationChange. The panel is
		// opened before turning, so the check covers the share buttons after the rebuild.
		turned.get().findViewById(R.id.ad_share_button).performClick();
		AppRun.run(500);
		Configuration landscape = new Configuration(turned.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		turned.configurationChange(landscape);
		assertNotNull(turned.get().findViewById(R.id.share_qq_button));
	}

	@Test
	public void campaignPageFromAnIdFetchesItsUrlAndAnUnknownIdShowsTheServersMessage() {
		MainActivity main = AppRun.toMain();
		// With only campaignId in the intent, the page must fetch its URL from the server before
		// loading, so the check polls for up to 10000 ms.
		CampaignDetailActivity page = Robolectric.buildActivity(CampaignDetailActivity.class,
				new Intent(main, CampaignDetailActivity.class).putExtra("campaignId", "73")).setup().get();
		final WebView web = ((PullToRefreshWebView) page.findViewById(R.id.articledetail_webview)).getRefreshableView();
		AppRun.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null, 10000);
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("/pages/campaigns/detail.html?id=73&_client=7&"));

		// The server does not know id 99, and the page must show the server's own message as a
		// toast.
		Robolectric.buildActivity(CampaignDetailActivity.class,
				new Intent(main, CampaignDetailActivity.class).putExtra("campaignId", "99")).setup();
		AppRun.waitFor(() -> "内容不存在或已删除".equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	@Test
	public void signUpForAFinishedCampaignShowsTheServersRefusal() throws Exception {
		MainActivity main = AppRun.toMain();
		// Id 72 is the finished campaign from the first test. Building the ActionBarSherlock menu
		// through MenuWrapper over a RoboMenu lets commit click its first item.
		CampainSignActivity sign = Robolectric.buildActivity(CampainSignActivity.class,
				new Intent(main, CampainSignActivity.class).putExtra("campaignId", "72")).setup().get();
		RoboMenu menu = new RoboMenu(sign);
		sign.onCreateOptionsMenu(new MenuWrapper(menu));
		((EditText) sign.findViewById(R.id.campaign_sign_mobile_edit)).setText("13900000009");
		commit(menu);
		AppRun.waitFor(() -> "活动已结束".equals(ShadowToast.getTextOfLatestToast()), 10000);
		// A refused sign-up keeps the form open and leaves the server's count at 0.
		assertFalse(sign.isFinishing());
		assertEquals(0, reg(get("/v3/campaigns/72")));
	}

	@Test
	public void signUpRefusesAnEmptyOrShortNumberAndStoresElevenDigits() throws Exception {
		MainActivity main = AppRun.toMain();
		// The list is opened first so that its item for campaign 73 can be checked after signing
		// up without reloading.
		ListView list = openCampaigns(main);
		CampainSignActivity sign = Robolectric.buildActivity(CampainSignActivity.class,
				new Intent(main, CampainSignActivity.class).putExtra("campaignId", "73")).setup().get();
		RoboMenu menu = new RoboMenu(sign);
		sign.onCreateOptionsMenu(new MenuWrapper(menu));
		EditText mobile = (EditText) sign.findViewById(R.id.campaign_sign_mobile_edit);
		assertEquals(get("/v3/users/" + GlobalConstants.MemberId).get("nickName").getAsString(), text(sign.findViewById(android.R.id.content), R.id.campaign_sign_nick_text));

		// An empty number and a 10-digit number are each refused locally with their own toast.
		// Neither reaches the server, so the count stays 0.
		mobile.setText("");
		commit(menu);
		assertEquals("请输入手机号码！", ShadowToast.getTextOfLatestToast());
		mobile.setText("1390000000");
		commit(menu);
		assertEquals("输入手机号码格式不正确！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, reg(get("/v3/campaigns/73")));

		// Eleven digits are accepted: the form finishes, the count becomes 1, whetherReg turns
		// true, and the already open list item reflects it.
		mobile.setText("13900000009");
		commit(menu);
		AppRun.waitFor(() -> sign.isFinishing(), 10000);
		assertEquals("报名成功！", ShadowToast.getTextOfLatestToast());
		JsonObject campaign = get("/v3/campaigns/73");
		assertEquals(1, reg(campaign));
		assertTrue(campaign.get("whetherReg").getAsBoolean());
		assertTrue(item(list, "智能家居体验官招募").whetherReg);
	}

	@Test
	public void searchOnTheCampaignsTabListsTheMatchingCampaigns() {
		MainActivity main = AppRun.toMain();
		openCampaigns(main);
		RoboMenu menu = new RoboMenu(main);
		// The fragment is looked up by the tag equal to its class name. Its menu is built by hand
		// so the search item can be clicked, which starts SearchCampaignsActivity.
		CampaignFragment fragment = (CampaignFragment) main.getSupportFragmentManager().findFragmentByTag(CampaignFragment.class.getName());
		fragment.onCreateOptionsMenu(new MenuWrapper(menu), main.getSupportMenuInflater());
		((RoboMenuItem) menu.findItem(ActionBarUtil.SearchMenuItemId)).click();
		SearchCampaignsActivity search = AppRun.next(main);

		EditText box = (EditText) search.findViewById(R.id.search_header_edit);
		box.setText("应用");
		// The Enter key submits the query, which matches exactly one of the three campaigns.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		final ListView list = ((PullToRefreshListView) search.findViewById(R.id.yidu_ptrlist)).getRefreshableView();
		AppRun.waitFor(() -> rows(list) > 0, 10000);
		assertEquals(1, rows(list));
		assertEquals("已结束 0", row(list, "新年应用推荐征集"));
	}

	@Test
	public void myCampaignsOfTheRightPanelListsTheOnesSignedUpFor() throws Exception {
		MainActivity main = AppRun.toMain();
		// This registration is posted directly to the server before the screen opens. Campaign 71
		// then shows a count of 2, where the first test shows 1.
		post("/v3/campaigns/71/registration", "{\"phone\":\"13900000009\"}");
		main.slidingMenu.showSecondaryMenu();
		ListView functions = (ListView) main.findViewById(R.id.function_list);
		// Position 5 of the right panel's function list opens MyCampaignsActivity.
		shadowOf(functions).performItemClick(5);
		MyCampaignsActivity mine = AppRun.next(main);

		final ListView list = ((PullToRefreshListView) mine.findViewById(R.id.yidu_ptrlist)).getRefreshableView();
		AppRun.waitFor(() -> rows(list) > 0, 10000);
		assertEquals(1, rows(list));
		assertEquals("进行中 2", row(list, "夏日晒图大赛"));
	}

	/** Taps the sign-up form's 提交 and lets its toast show. */
	private static void commit(RoboMenu menu) {
		((RoboMenuItem) menu.getItem(0)).click();
		// The short run gives the form's toast or request time to appear before callers check it.
		AppRun.run(100);
	}

	/** Opens the 活动 channel from the left menu and waits for its list. */
	private static ListView openCampaigns(MainActivity main) {
		// Toggling opens the left menu, and channel position 4 opens the campaigns fragment. The
		// 200 ms run lets that fragment be attached before it is looked up, and the wait ends only
		// once all 3 campaigns are listed.
		main.slidingMenu.toggle();
		ListView channels = (ListView) main.findViewById(R.id.channel_list);
		shadowOf(channels).performItemClick(4);
		AppRun.run(200);
		CampaignFragment fragment = (CampaignFragment) main.getSupportFragmentManager().findFragmentByTag(CampaignFragment.class.getName());
		final ListView list = ((PullToRefreshListView) fragment.getView().findViewById(R.id.yidu_ptrlist)).getRefreshableView();
		AppRun.waitFor(() -> rows(list) == 3, 10000);
		return list;
	}

	private static int rows(ListView list) {
		// The count covers campaign rows only: an adapter count of 5 with 1 header and 1 footer
		// gives 3.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/**
	 * The scan covers the adapter's full index range, headers included, and skips items that are
	 * not CampaignInfo. It returns the first name match, so the index fits both getView and
	 * performItemClick.
	 */
	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof CampaignInfo && name.equals(((CampaignInfo) o).name)) {
				return i;
			}
		}
		// A missing row fails the test with the name that was sought.
		throw new AssertionError("no row " + name);
	}

	private static CampaignInfo item(ListView list, String name) {
		return (CampaignInfo) list.getAdapter().getItem(position(list, name));
	}

	/** What a row shows of its status and sign-ups: the status, then the count when that is shown. */
	private static String row(ListView list, String name) {
		// Passing a null convertView builds a fresh row view from the adapter's current item. The
		// title check confirms the right row was built.
		View v = list.getAdapter().getView(position(list, name), null, list);
		assertEquals(name, text(v, R.id.campaign_item_title_text));
		String s = text(v, R.id.campaign_item_status_text);
		if (v.findViewById(R.id.campaign_item_signed_layout).getVisibility() == View.VISIBLE) {
			s += " " + text(v, R.id.campaign_item_signnum_text);
		}
		assertNotEquals(View.VISIBLE, v.findViewById(R.id.campaign_item_sign_button).getVisibility());
		return s;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static Activity click(ListView list, String name, Activity host) {
		int pos = position(list, name);
		// The freshly built row view is passed with pos as both position and id. Returning the
		// host lets AppRun.next pick up the started activity.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		return host;
	}

	private static int reg(JsonObject campaign) {
		// The sign-up count sits under the campaign JSON's reg object as count.
		return campaign.getAsJsonObject("reg").get("count").getAsInt();
	}
}
