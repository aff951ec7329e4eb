/*
 * Drives the app's article channel end to end under Robolectric against the local HTTP server that
 * WithServer provides. Each test reaches MainActivity through AppRun, shows a tab of the channel's
 * ViewPager, waits for the pull-to-refresh lists to fill, then clicks rows, buttons or JavaScript
 * bridge methods. It checks both the activities started and the server records that changed.
 * Helpers read those records through the server's HTTP routes (ServerState.get) or directly
 * through db(), which is reached by reflection into AppRun's static server field. Results arrive
 * on other threads, so every check that depends on them polls with AppRun.waitFor and a timeout
 * instead of asserting at once.
 */
package com.lanbenor.findapp.view.yidu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanbenor.findapp.AppRun;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.ServerState;
import com.lanbenor.findapp.WithServer;
import com.lanbenor.findapp.bean.prot30.ArticleInfo;
import com.lanbenor.findapp.bean.prot30.IssuePicInfo;
import com.lanbenor.findapp.bean.prot30.UserInfo;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.view.JsObject;
import com.lanbenor.findapp.view.comment.ArticleCommentActivity;
import com.lanbenor.findapp.view.comment.FindMistakeActivity;
import com.lanbenor.findapp.view.comment.ImagePreviewActivity;
import com.lanbenor.findapp.view.comment.MistakeListActivity;
import com.lanbenor.findapp.view.main.MainActivity;
import com.lanbenor.findapp.view.picset.IssuePicDetailActivity;
import com.lanbenor.findapp.view.search.SearchArticleActivity;
import com.lanbenor.findapp.view.splash.AdsActivity;
import com.lanbenor.findapp.view.user.UserCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The articles channel (一度) from MainActivity and its JS bridge, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.App.class)
public class YiduJobsTest extends WithServer {

	@Test
	public void channelTabsComeFromTheConfigInTheirOrderWithAPageForEachType() {
		// The config lists the channel's tabs last first: the app orders them by idx.
		JsonObject config = db().getAsJsonObject("config");
		// Keeps the original array in yidu so it can be put back after the pages are read, and
		// builds a reversed copy element by element.
		JsonArray yidu = config.getAsJsonObject("nav").getAsJsonArray("yidu");
		JsonArray reversed = new JsonArray();
		for (int i = yidu.size() - 1; i >= 0; i--) {
			reversed.add(yidu.get(i));
		}
		// The server's route threads read the same JsonObject, so the swap is made under the
		// store's monitor.
		synchronized (store()) {
			config.getAsJsonObject("nav").add("yidu", reversed);
		}

		// MainActivity is started only after the swap, so the config it loads already lists the
		// tabs in reversed order.
		MainActivity main = AppRun.toMain();
		ViewPager pager = (ViewPager) main.findViewById(R.id.yidu_pager);
		List<String> names = new ArrayList<String>();
		List<String> pages = new ArrayList<String>();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			names.add(pager.getAdapter().getPageTitle(i).toString());
			// tab() shows each page in turn, so every fragment is created before its class is
			// read.
			pages.add(tab(main, i).getClass().getSimpleName());
		}
		// The original order is put back before the asserts, so the records are restored even when
		// an assert fails.
		synchronized (store()) {
			config.getAsJsonObject("nav").add("yidu", yidu);
		}
		// Both lists come out in idx order, not in the reversed order the config listed, which
		// shows the app sorts the tabs and picks each page class from its type.
		assertEquals("[推荐, 效率, 晒图, 排行]", names.toString());
		assertEquals("[YiduRankFragment, YiduRankFragment, YiduIssuePicFragment, YiduSortFragment]", pages.toString());
	}

	@Test
	public void withoutAConfigTheChannelAsksTheServerForItsTabs() {
		AppRun.toMain();
		// Clearing the cached config makes the fresh MainActivity built below fetch the tabs from
		// the server instead of reusing them.
		GlobalConstants.clientConfig = null;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ViewPager pager = (ViewPager) main.findViewById(R.id.yidu_pager);
		// Four pages appear only after the fetched config arrives, so the wait stands in for the
		// request finishing.
		AppRun.waitFor(() -> pager.getAdapter().getCount() == 4, 10000);
		assertEquals("晒图", GlobalConstants.clientConfig.nav.yidu[2].name);
	}

	@Test
	public void articlesOfATagPageWithPullsUnderTheCarouselAndOpen() {
		// Adds 21 articles to tag 2 whose createdOn values are older than the seeded ones, with i
		// = 0 the oldest of them.
		for (int i = 0; i < 21; i++) {
			addArticle("旧文 " + i, "2", "201911" + (10 + i) + "000000");
		}
		MainActivity main = AppRun.toMain();
		View page = tab(main, 1).getView();
		// The first page holds 20 rows: the newest articles of tag 2.
		final ListView list = waitRows(page, 20);
		assertEquals("我的极简桌面", titles(list).get(0));
		assertNull("only the first tab has a carousel", list.findViewById(R.id.viewpager));

		// A pull from the end asks for the next page, growing the list to 24 rows. That total is 3
		// seeded articles plus the 21 added, and the oldest, i = 0, lands at index 23.
		pull(page, true);
		waitRows(page, 24);
		assertEquals("旧文 0", titles(list).get(23));
		addArticle("新文", "2", "20261215000000");
		// A pull from the start reloads only the first page, so the newly added article is on top
		// and the row count falls back to 20.
		pull(page, false);
		AppRun.waitFor(() -> "新文".equals(titles(list).get(0)), 10000);
		assertEquals(20, rows(list));

		// Only the first tab has a carousel, so its list is waited for before a carousel page is
		// searched.
		ListView first = waitRows(tab(main, 0).getView(), 4);
		View carouselPage = carouselPage(first, "让待办清单真正好用");
		carouselPage.findViewById(R.id.imageview).performClick();
		Activity article = AppRun.next(main);
		assertEquals("11", article.getIntent().getStringExtra("articleId"));

		// Adds the header count because performItemClick takes an adapter position. Header count +
		// 1 is the second article row.
		shadowOf(first).performItemClick(first.getHeaderViewsCount() + 1);
		article = AppRun.next(main);
		assertTrue(article instanceof ArticleActivity);
		assertEquals("通勤路上的三款小游戏", ((ArticleInfo) article.getIntent().getSerializableExtra("articleInfo")).title);
	}

	@Test
	public void weeklyRankingsShowRankedArticlesAndAuthorsToFollow() throws Exception {
		MainActivity main = AppRun.toMain();
		View sort = tab(main, 3).getView();
		ListView hot = waitRows(sort, 2);
		// The view at the header count is the first ranked row, whose rank label reads 1 and is
		// visible.
		View first = hot.getAdapter().getView(hot.getHeaderViewsCount(), null, hot);
		assertEquals("1", ((TextView) first.findViewById(R.id.yidu_listitem_rightSort_text)).getText().toString());
		assertEquals(View.VISIBLE, first.findViewById(R.id.yidu_listitem_rightSort).getVisibility());
		assertEquals("[夜景拍照：手机也能出大片, 让待办清单真正好用的五个习惯]", titles(hot).toString());

		// The right-hand tab swaps in the author ranking, so waitRows now finds a different list
		// that holds three rows.
		sort.findViewById(R.id.yidu_sort_tabright).performClick();
		final ListView authors = waitRows(sort, 3);
		assertNotSame(hot, authors);
		// Turns the data position of user 1 into an adapter position, so getView, getItem and
		// performItemClick all address the same row.
		int editor = authors.getHeaderViewsCount() + position(authors, "1");
		View row = authors.getAdapter().getView(editor, null, authors);
		assertEquals("一度小编", ((TextView) row.findViewById(R.id.yidu_item_author_text)).getText().toString());
		row.findViewById(R.id.yidu_item_subscribe_image).performClick();
		// Waits on the adapter item's hasSub flag, which changes only after the server answers.
		// The server's subscription list is checked afterwards.
		AppRun.waitFor(() -> ((UserInfo) authors.getAdapter().getItem(editor)).hasSub, 10000);
		assertTrue(subscribedUsers().contains("1"));
		// The row view is fetched again and not reused, so the second click goes through a view
		// bound after the first change. It unsubscribes.
		authors.getAdapter().getView(editor, null, authors).findViewById(R.id.yidu_item_subscribe_image).performClick();
		AppRun.waitFor(() -> !((UserInfo) authors.getAdapter().getItem(editor)).hasSub, 10000);
		assertFalse(subscribedUsers().contains("1"));

		shadowOf(authors).performItemClick(editor);
		Activity center = AppRun.next(main);
		assertTrue(center instanceof UserCenterActivity);
		assertEquals("1", center.getIntent().getStringExtra("userId"));
	}

	@Test
	public void picturePostsOfATagOpenInThePager() {
		MainActivity main = AppRun.toMain();
		// The third tab holds three picture posts.
		ListView list = waitRows(tab(main, 2).getView(), 3);
		// Clicking the second post passes the whole list of three plus the clicked index 1, so the
		// pager opens on that post.
		shadowOf(list).performItemClick(list.getHeaderViewsCount() + 1);
		Activity pics = AppRun.next(main);
		assertTrue(pics instanceof IssuePicDetailActivity);
		@SuppressWarnings("unchecked")
		List<IssuePicInfo> given = (List<IssuePicInfo>) pics.getIntent().getSerializableExtra("issuePicList");
		assertEquals(3, given.size());
		assertEquals(1, pics.getIntent().getIntExtra("idx", -1));
		assertEquals("新桌面和新音箱", given.get(1).content);
	}

	@Test
	public void anArticleShowsItsPageAndBottomBarFromItsData() {
		MainActivity main = AppRun.toMain();
		ListView list = waitRows(tab(main, 0).getView(), 4);
		// Header count + 3 is the fourth row: article 11, which has one app and comments.
		shadowOf(list).performItemClick(list.getHeaderViewsCount() + 3);
		ArticleActivity article = AppRun.next(main);
		// The activity creates the WebView and loads its URL only after the article data arrives,
		// so both are polled.
		AppRun.waitFor(() -> web(article) != null && shadowOf(web(article)).getLastLoadedUrl() != null, 10000);
		String url = shadowOf(web(article)).getLastLoadedUrl();
		// The page URL is built from the local server's port with _client and id first, and a
		// token and base further on.
		assertTrue(url, url.startsWith("http://127.0.0.1:" + AppRun.PORT + "/pages/articles/detail.html?_client=7&id=11&"));
		assertTrue(url, url.contains("&_token=") && url.contains("&base="));
		// The bottom bar's count must equal the number of type-1 comments the server holds for
		// article 11.
		assertEquals("" + comments("11", 1).size(), text(article, R.id.articledetail_comment_count));
		assertEquals(View.VISIBLE, article.findViewById(R.id.appdetail_download_layout).getVisibility());

		article.findViewById(R.id.appdetail_share).performClick();
		// Lets the share layer's open animation run before its state is read.
		AppRun.run(500);
		assertTrue(article.slidingView.isOpened());
		// Back closes the share layer and stays on the article.
		article.onBackPressed();
		AppRun.run(500);
		assertFalse(article.slidingView.isOpened());
		assertFalse(article.isFinishing());

		// An article without apps has no download button and no comment count.
		shadowOf(list).performItemClick(list.getHeaderViewsCount());
		ArticleActivity other = AppRun.next(main);
		AppRun.waitFor(() -> web(other) != null, 10000);
		assertEquals(View.GONE, other.findViewById(R.id.articledetail_comment_count).getVisibility());
	}

	@Test
	public void commentsListAddAReplyAndALikeAndAnEmptyOneIsRefused() throws Exception {
		ArticleActivity article = openArticle11();
		article.findViewById(R.id.articledetail_comment).performClick();
		ArticleCommentActivity comments = AppRun.next(article);
		View root = comments.findViewById(android.R.id.content);
		ListView list = waitRows(root, 2);
		// Comment 62 quotes one earlier comment, so its quote layout holds exactly one child view.
		assertEquals(1, ((ViewGroup) list.getAdapter().getView(list.getHeaderViewsCount() + position(list, "62"), null, list)
				.findViewById(R.id.comment_item_quote_layout)).getChildCount());

		comments.findViewById(R.id.comment_add_comment_button).performClick();
		// With the box empty the client refuses before any request and shows a toast. tap() gives
		// that toast time to post.
		tap(comments, R.id.addcomment_ok_button);
		assertEquals("请输入评论内容！", ShadowToast.getTextOfLatestToast());
		((EditText) comments.findViewById(R.id.addcomment_edit)).setText("写得好");
		comments.findViewById(R.id.addcomment_ok_button).performClick();
		// Three rows means the two seeded comments plus the new one. The server's newest record
		// must hold the same text.
		waitRows(root, 3);
		assertEquals("写得好", p(lastComment("11")));

		// Finds the new comment by its server id, so the reply targets it whatever order the list
		// draws it in.
		int own = position(list, lastComment("11").get("id").getAsString());
		shadowOf(list).performItemClick(list.getHeaderViewsCount() + own + 1);
		// Clicking a row reuses the input dialog with its title switched to the reply form.
		assertEquals("回复", text(comments, R.id.addcomment_title_text));
		((EditText) comments.findViewById(R.id.addcomment_edit)).setText("谢谢");
		comments.findViewById(R.id.addcomment_ok_button).performClick();
		waitRows(root, 4);
		JsonObject reply = lastComment("11");
		assertEquals("谢谢", p(reply));

		int seed = position(list, "61");
		// The like button sits inside the row view, so the view is created by the adapter and the
		// click goes to that child.
		list.getAdapter().getView(list.getHeaderViewsCount() + seed, null, list).findViewById(R.id.comment_item_agreecnt_layout).performClick();
		AppRun.waitFor(() -> "发表态度成功！".equals(ShadowToast.getTextOfLatestToast()), 10000);
		// The like count is read back from the server's record of comment 61, not from the list.
		assertEquals(4, comment("11", "61").get("attitudes").getAsJsonObject().get("count").getAsJsonObject().get("like").getAsInt());
	}

	@Test
	public void aCommentTheServerRefusesShowsItsReason() {
		ArticleActivity article = openArticle11();
		// Counts the comments before the attempt, so it can show that nothing was stored.
		int before = comments("11", 1).size();
		article.findViewById(R.id.articledetail_comment).performClick();
		ArticleCommentActivity comments = AppRun.next(article);
		comments.findViewById(R.id.comment_add_comment_button).performClick();
		((EditText) comments.findViewById(R.id.addcomment_edit)).setText("   ");
		comments.findViewById(R.id.addcomment_ok_button).performClick();
		AppRun.waitFor(() -> "内容不能为空".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals(before, comments("11", 1).size());
	}

	@Test
	public void aCommentPictureOpensThePreview() throws Exception {
		AppRun.toMain();
		// Posts a picture comment for article 12 straight through the route, so the comment list
		// built below starts with it.
		ServerState.post("/v3/articles/12/comments", "{\"content\":\"样片\",\"type\":1,\"img\":\"img/article12.jpg\"}");
		ArticleCommentActivity comments = Robolectric.buildActivity(ArticleCommentActivity.class,
				new Intent().putExtra("articleId", "12")).setup().get();
		ListView list = waitRows(comments.findViewById(android.R.id.content), 2);
		final View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		// Lets queued work run for two seconds so the picture is loaded before it is tapped.
		AppRun.run(2000);
		row.findViewById(R.id.comment_item_content_image).performClick();
		assertTrue(AppRun.next(comments) instanceof ImagePreviewActivity);
	}

	@Test
	public void aMistakeReportIsVotedOnAndANewOneMarkedOnThePageIsSent() throws Exception {
		ArticleActivity article = openArticle11();
		// The bridge is taken from the interfaces the WebView's shadow registered under that name,
		// so calls go straight to the Java side.
		JsObject bridge = (JsObject) shadowOf(web(article)).getJavascriptInterface("WebViewJavascriptBridge");
		bridge.modifyArticleCallback("{}");
		AppRun.run(100);
		// The mistake list is started for a result. Peeking keeps its intent so receiveResult can
		// answer it later.
		Intent asked = shadowOf(article).peekNextStartedActivityForResult().intent;
		MistakeListActivity mistakes = AppRun.next(article);
		ListView list = ((PullToRefreshListView) mistakes.findViewById(R.id.mistakelist_list)).getRefreshableView();
		AppRun.waitFor(() -> rows(list) == 2, 10000);
		// Report 65 is blocked, so picking it only shows a toast and no vote can be sent.
		shadowOf(list).performItemClick(1 + position(list, "65"));
		assertEquals("该找茬已被屏蔽，不能进行支持和反对哦~", ShadowToast.getTextOfLatestToast());
		shadowOf(list).performItemClick(1 + position(list, "64"));
		AppRun.run(300);
		mistakes.findViewById(R.id.mistakelist_supportbtn).performClick();
		// A support vote on report 64 is confirmed by the server's like count reaching 3.
		AppRun.waitFor(() -> mistake("64").get("attitudes").getAsJsonObject().get("count").getAsJsonObject().get("like").getAsInt() == 3, 10000);

		mistakes.findViewById(R.id.mistakelist_findbtn).performClick();
		// The find button ends the list with RESULT_FINDMISTAKE, and that result is fed back to
		// the article under the original request intent.
		assertEquals(MistakeListActivity.RESULT_FINDMISTAKE, shadowOf(mistakes).getResultCode());
		shadowOf(article).receiveResult(asked, MistakeListActivity.RESULT_FINDMISTAKE, null);
		// In marking mode the mistake bar replaces the bottom bar.
		assertEquals(View.VISIBLE, article.findViewById(R.id.appdetail_mistake_layout).getVisibility());
		assertEquals(View.GONE, article.findViewById(R.id.appdetail_bottom_layout).getVisibility());

		// Robolectric's WebView has no size, so there is no page picture to crop: the report screen
		// starts as the crop's OK starts it, with the article and a JPEG.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// An 80 by 60 bitmap compressed at quality 100 gives the JPEG bytes the report screen
		// expects under the Bitmap extra.
		Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		FindMistakeActivity find = Robolectric.buildActivity(FindMistakeActivity.class, new Intent()
				.putExtra(ArticleInfo.class.getName(), asked.getSerializableExtra(ArticleInfo.class.getName()))
				.putExtra("Bitmap", jpeg.toByteArray())).setup().get();
		// An empty description is refused on the client with a toast, and the screen stays open.
		tap(find, R.id.btn_finish);
		assertEquals("请描述一下错误", ShadowToast.getTextOfLatestToast());
		((EditText) find.findViewById(R.id.writeArticle_edit)).setText("第一段的链接错了");
		find.findViewById(R.id.btn_finish).performClick();
		// The screen finishes only after the server accepts the report.
		AppRun.waitFor(() -> find.isFinishing(), 10000);
		assertEquals("提交成功，谢谢！", ShadowToast.getTextOfLatestToast());
		// mistake(null) picks the type-2 record of article 11 with the highest id, which is the
		// report just sent.
		JsonObject sent = mistake(null);
		assertEquals("第一段的链接错了", p(sent));
		assertNotNull(sent.get("content").getAsJsonObject().get("img"));
	}

	@Test
	public void aCarouselLinkOpensThePageViewerWhichReloadsAndHandsApksOn() {
		MainActivity main = AppRun.toMain();
		ListView list = waitRows(tab(main, 0).getView(), 4);
		// The campaign page of the carousel links to a web page, not an article, so it opens
		// ADActivity.
		carouselPage(list, "夏日晒图大赛").findViewById(R.id.imageview).performClick();
		ADActivity ad = AppRun.next(main);
		WebView web = (WebView) ((PullToRefreshBase<?>) ad.findViewById(R.id.articledetail_webview)).getRefreshableView();
		AppRun.run(100);
		// Strips the scheme and host so the check holds whatever port the server runs on.
		assertEquals("/pages/campaigns/detail.html?id=71", ad.getIntent().getStringExtra("url").replaceFirst("^http://[^/]*", ""));
		assertEquals(ad.getIntent().getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
		ad.findViewById(R.id.ad_update).performClick();
		// The update button reloads the current page once and does not load a new URL.
		assertEquals(1, shadowOf(web).getReloadInvocations());

		// Ordinary pages stay in the WebView (false). An .apk link is taken over (true) and handed
		// to the system as an ACTION_VIEW intent with the same URL.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/pages/a.html"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/res/apk/app101.apk"));
		Intent system = shadowOf(ad).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, system.getAction());
		assertEquals("http://127.0.0.1/res/apk/app101.apk", system.getDataString());
	}

	@Test
	public void searchFindsArticlesByKeywordAndAnEmptyOneSendsNothing() {
		MainActivity main = AppRun.toMain();
		// The fragment fills an ActionBarSherlock menu, so a RoboMenu is wrapped in MenuWrapper,
		// and clicking its search item starts the search screen.
		RoboMenu menu = new RoboMenu(main);
		YiDuFragment fragment = (YiDuFragment) main.getSupportFragmentManager().findFragmentByTag(YiDuFragment.class.getName());
		fragment.onCreateOptionsMenu(new MenuWrapper(menu), main.getSupportMenuInflater());
		((RoboMenuItem) menu.findItem(ActionBarUtil.SearchMenuItemId)).click();
		SearchArticleActivity search = AppRun.next(main);
		View root = search.findViewById(android.R.id.content);
		ListView list = ((PullToRefreshListView) root.findViewById(R.id.yidu_ptrlist)).getRefreshableView();
		EditText box = (EditText) search.findViewById(R.id.search_header_edit);
		// Enter with an empty box must send nothing. After a second the list is still empty.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		AppRun.run(1000);
		assertEquals(0, rows(list));
		box.setText("夜景");
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// A keyword matches only titles that contain it, which here is exactly one article.
		waitRows(root, 1);
		assertEquals("[夜景拍照：手机也能出大片]", titles(list).toString());
	}

	@Test
	public void afterAnAppDownloadFromAnArticleTheRateReminderShowsOnceADayAndOpensIt() {
		ArticleActivity article = openArticle11();
		ImageButton button = (ImageButton) article.findViewById(R.id.appdetail_download);
		// The download button gets its listener only after the article's app data has loaded.
		AppRun.waitFor(() -> button.hasOnClickListeners(), 10000);
		button.performClick();
		// Confirms the dialog that the download tap opened, then gives the download three seconds.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.run(3000);

		// A restart keeps the app's data, and the reminder appears about three seconds after
		// MainActivity shows.
		MainActivity main = restartToMain();
		AppRun.run(3500);
		AlertDialog remind = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(remind).getMessage().toString().contains("《记事本Plus》"));
		// The negative button opens the article the app came from, article 11.
		remind.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Activity rate = AppRun.next(main);
		assertTrue(rate instanceof ArticleActivity);
		assertEquals("11", rate.getIntent().getStringExtra("articleId"));

		// On a second start the same day the reminder naming that app is not shown again.
		restartToMain();
		AppRun.run(3500);
		assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("《记事本Plus》"));
	}

	@Test
	public void theArticlePagesBridgeOpensWhatThePageAsksFor() throws Exception {
		ArticleActivity article = openArticle11();
		JsObject bridge = (JsObject) shadowOf(web(article)).getJavascriptInterface("WebViewJavascriptBridge");
		// Each row holds the bridge method, its JSON argument, the simple class name of the
		// activity it must start, the extra to check and that extra's value. A null value skips
		// the extra check.
		String[][] calls = { { "personalCallback", "{\"id\":\"2\"}", "UserCenterActivity", "userId", "2" },
				{ "commentCallback", "{\"articleId\":\"12\"}", "ArticleCommentActivity", "articleId", "12" },
				{ "articleDetail", "{\"id\":\"13\"}", "ArticleActivity", "articleId", "13" },
				{ "deviceDetail", "{\"id\":\"31\"}", "ProductDetailActivity", "productId", "31" },
				{ "productCallback", "{\"url\":\"http://127.0.0.1/p\"}", "RegisterActivity", null, null },
				{ "shareImg", "{}", "RegisterActivity", null, null },
				{ "forumThread", "{\"id\":\"41\"}", "SubjectDetailActivity", null, null },
				{ "campaignDetail", "{\"id\":\"71\"}", "CampaignDetailActivity", "url", null },
				{ "sharedImgDetail", "{\"id\":\"81\"}", "IssuePicDetailActivity", "idx", null } };
		for (String[] call : calls) {
			// Invokes each method by name, so one loop covers every bridge entry.
			JsObject.class.getMethod(call[0], String.class).invoke(bridge, call[1]);
			// Peeking waits without consuming. The get below removes the intent so the next row
			// sees only its own.
			AppRun.waitFor(() -> shadowOf(article).peekNextStartedActivity() != null, 10000);
			Intent started = shadowOf(article).getNextStartedActivity();
			// Matching on "." plus the name stops a class whose name merely ends in the same
			// letters from passing.
			assertTrue(call[0] + " " + started, started.getComponent().getClassName().endsWith("." + call[2]));
			if (call[4] != null) {
				assertEquals(call[4], started.getStringExtra(call[3]));
			}
		}

		// hasSub false in the argument subscribes, and the server's list then contains the id.
		bridge.authorClickCallback("{\"id\":\"1\",\"hasSub\":false,\"nickName\":\"一度小编\"}");
		AppRun.waitFor(() -> subscribedUsers().contains("1"), 10000);
		bridge.tagsClickCallback("{\"id\":\"3\",\"hasSub\":false,\"name\":\"摄影\"}");
		AppRun.waitFor(() -> subscribedTags().contains("3"), 10000);
		// The same tag with hasSub true unsubscribes it again.
		bridge.tagsClickCallback("{\"id\":\"3\",\"hasSub\":true,\"name\":\"摄影\"}");
		AppRun.waitFor(() -> !subscribedTags().contains("3"), 10000);
		// scored true means the user already voted, so only the toast appears.
		bridge.attitudesCallback("{\"attId\":\"1\",\"scored\":true}");
		AppRun.waitFor(() -> ShadowToast.showedToast("亲 您已发表过态度了哦"), 10000);
		bridge.appDownload("{\"id\":\"101\",\"apkUrl\":\"apk/app101.apk\"}");
		// The download asks through a dialog whose message warns that the device is not on Wi-Fi.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("非WIFI"));
	}

	// ---- helpers ----

	/** Main, then the first tab's fourth row: the article with one app and two comments. */
	private static ArticleActivity openArticle11() {
		MainActivity main = AppRun.toMain();
		ListView list = waitRows(tab(main, 0).getView(), 4);
		shadowOf(list).performItemClick(list.getHeaderViewsCount() + 3);
		ArticleActivity article = AppRun.next(main);
		// The article is returned only once its page URL has been loaded, so callers can use the
		// WebView and its bridge at once.
		AppRun.waitFor(() -> web(article) != null && shadowOf(web(article)).getLastLoadedUrl() != null, 10000);
		return article;
	}

	/** The app started again with its data kept, through the start-up ad when a cover is stored. */
	private static MainActivity restartToMain() {
		AppRun.restart();
		// The two nested next calls follow the two activities started after launch. When the
		// second is AdsActivity, one more step reaches MainActivity.
		Activity next = AppRun.next(AppRun.next(AppRun.launch()));
		return next instanceof AdsActivity ? (MainActivity) AppRun.next(next) : (MainActivity) next;
	}

	private static WebView web(ArticleActivity article) {
		return (WebView) article.findViewById(R.id.articledetail_webview);
	}

	/** Shows the 一度 tab at index i and returns its page. */
	private static Fragment tab(MainActivity main, int i) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.yidu_pager);
		// Switches without smooth scrolling, then runs 300 ms of queued work so the page's
		// fragment and views exist.
		pager.setCurrentItem(i, false);
		AppRun.run(300);
		// instantiateItem is asked for the page the pager already shows, to get its fragment for
		// the caller.
		return (Fragment) pager.getAdapter().instantiateItem(pager, i);
	}

	private static int rows(ListView list) {
		// Counts data rows only: an adapter of 22 with one header and one footer gives 20.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The pull-to-refresh list shown under root, once it holds n rows. */
	private static ListView waitRows(View root, final int n) {
		final ListView list = ((PullToRefreshListView) root.findViewById(R.id.yidu_ptrlist)).getRefreshableView();
		// Waits for exactly n rows, not at least n, so a list that grows past n makes the wait
		// time out.
		AppRun.waitFor(() -> list.getAdapter() != null && rows(list) == n, 10000);
		return list;
	}

	/** A pull from the list's end (up) or its start, as the library reports it. */
	@SuppressWarnings("unchecked")
	private static void pull(View root, boolean up) {
		PullToRefreshListView ptr = (PullToRefreshListView) root.findViewById(R.id.yidu_ptrlist);
		try {
			// The library keeps its listener in a private field, so it is read by reflection and
			// called directly, skipping any touch gesture.
			Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
			f.setAccessible(true);
			PullToRefreshBase.OnRefreshListener2<ListView> l = (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(ptr);
			if (up) {
				l.onPullUpToRefresh(ptr);
			} else {
				l.onPullDownToRefresh(ptr);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Titles of the article rows as drawn. */
	private static List<String> titles(ListView list) {
		List<String> r = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		for (int k = 0; k < a.getCount(); k++) {
			// Only ArticleInfo items are kept, so headers and other rows are skipped and indexes
			// count articles alone.
			if (a.getItem(k) instanceof ArticleInfo) {
				View row = a.getView(k, null, list);
				r.add(((TextView) row.findViewById(R.id.yidu_listitem_title_text)).getText().toString());
			}
		}
		return r;
	}

	/** The data position (headers not counted) of the row whose item has the id. */
	private static int position(ListView list, String id) {
		ListAdapter a = list.getAdapter();
		for (int k = list.getHeaderViewsCount(); k < a.getCount(); k++) {
			Object o = a.getItem(k);
			try {
				// The item's public id field is read by reflection and compared as a String. Item
				// types without a public id field throw, and that is rethrown unchecked.
				if (o != null && id.equals(o.getClass().getField("id").get(o))) {
					// Subtracts the headers: with one header, a match at adapter position 3
					// returns 2.
					return k - list.getHeaderViewsCount();
				}
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}
		// An id with no row fails the test at once.
		throw new AssertionError("no row " + id);
	}

	/** The carousel page showing name, waiting for the carousel to load. */
	private static View carouselPage(ListView list, final String name) {
		final ViewPager carousel = (ViewPager) list.findViewById(R.id.viewpager);
		// The one-slot array carries the match out of the lambda, which can only read final
		// locals.
		final View[] found = new View[1];
		AppRun.waitFor(() -> {
			// Only the carousel pages currently attached as children are searched, and the
			// carousel gets up to 30 seconds to load them.
			for (int i = 0; i < carousel.getChildCount(); i++) {
				View p = carousel.getChildAt(i);
				if (name.equals(((TextView) p.findViewById(R.id.header_name)).getText().toString())) {
					found[0] = p;
					return true;
				}
			}
			return false;
		}, 30000);
		return found[0];
	}

	/** A tap on the view, and the toast it posts shown. */
	private static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		// Gives the toast that the click posted 100 ms to show, so the latest toast can be read.
		AppRun.run(100);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The server's comments (type 1) of an article, newest last as the list route gives them. */
	private static JsonArray comments(String articleId, int type) {
		try {
			// type 1 is comments and type 2 is mistake reports. limit=100 asks for up to 100
			// results in one request.
			return ServerState.get("/v3/articles/" + articleId + "/comments?type=" + type + "&limit=100").getAsJsonArray("results");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String p(JsonObject comment) {
		return comment.getAsJsonObject("content").get("p").getAsString();
	}

	private static JsonObject comment(String articleId, String id) {
		for (JsonElement e : comments(articleId, 1)) {
			if (id.equals(e.getAsJsonObject().get("id").getAsString())) {
				return e.getAsJsonObject();
			}
		}
		throw new AssertionError("no comment " + id);
	}

	/** The newest comment the server stores for the article: the one with the highest id. */
	private static JsonObject lastComment(String articleId) {
		JsonObject last = null;
		for (JsonElement e : comments(articleId, 1)) {
			// Compares ids as integers, so 100 counts as newer than 99, which a string comparison
			// would not give.
			if (last == null || Integer.parseInt(e.getAsJsonObject().get("id").getAsString()) > Integer.parseInt(last.get("id").getAsString())) {
				last = e.getAsJsonObject();
			}
		}
		return last;
	}

	/** A mistake report of article 11 by id, or the newest one when id is null. */
	private static JsonObject mistake(String id) {
		JsonObject last = null;
		for (JsonElement e : comments("11", 2)) {
			JsonObject c = e.getAsJsonObject();
			// With an id the loop keeps the matching record, or null when none matches. Without
			// one it keeps the highest id.
			if (id != null ? id.equals(c.get("id").getAsString())
					: last == null || Integer.parseInt(c.get("id").getAsString()) > Integer.parseInt(last.get("id").getAsString())) {
				last = c;
			}
		}
		return last;
	}

	private static List<String> ids(String path) {
		List<String> r = new ArrayList<String>();
		try {
			// Collects the id of each result the route returns, in the order given.
			for (JsonElement e : ServerState.get(path).getAsJsonArray("results")) {
				r.add(e.getAsJsonObject().get("id").getAsString());
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return r;
	}

	private static List<String> subscribedUsers() {
		return ids("/v3/users/me/subscribes/users");
	}

	private static List<String> subscribedTags() {
		return ids("/v3/users/me/subscribes/tags");
	}

	/** An article by the editor in the tag, published at createdOn. */
	private static void addArticle(String title, String tag, String createdOn) {
		// The base record is published, by user 1, with no apps and empty body text.
		JsonObject a = JsonParser.parseString("{\"user\":\"1\",\"apps\":[],\"videoCnt\":0,\"like\":0,\"unlike\":0,\"score\":1,\"status\":1,\"p\":\"\"}").getAsJsonObject();
		// The id is derived from the title's hash, so adding the same title twice gives the same
		// id.
		a.addProperty("id", "9" + Math.abs(title.hashCode()));
		a.addProperty("title", title);
		a.addProperty("coverfigure", "img/article11.jpg");
		JsonArray tags = new JsonArray();
		tags.add(tag);
		a.add("tags", tags);
		a.addProperty("createdOn", createdOn);
		Object store = store();
		// Adds the record under the same lock the server's route threads use for the records.
		synchronized (store) {
			db().getAsJsonArray("articles").add(a);
		}
	}

	/** The stand-in server's records, read and changed under its lock as its routes do. */
	public static JsonObject db() {
		try {
			Object store = store();
			// db is a private field of the store, read by reflection.
			Field f = store.getClass().getDeclaredField("db");
			f.setAccessible(true);
			return (JsonObject) f.get(store);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public static Object store() {
		try {
			// The server sits in a private static field of AppRun, so get(null) reads it, and its
			// store is another private field.
			Field s = AppRun.class.getDeclaredField("server");
			s.setAccessible(true);
			Object server = s.get(null);
			Field f = server.getClass().getDeclaredField("store");
			f.setAccessible(true);
			return f.get(server);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
