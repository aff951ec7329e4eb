/*
 * Runs the topic channel end to end under Robolectric, from MainActivity's left menu through the
 * topic list, a topic's detail, search, topic creation and the user's own topics. Helpers read
 * drawn rows by the adapter's item type, tap rows by their title or reply text, and poll with
 * AppRun.waitFor until asynchronous loads settle. AppRun.next returns the screen a tap started, so
 * each step must finish its tap before asking for the next screen. Results are checked both on
 * screen and in the server's stored tables, read through ServerData or ServerState. The paging
 * test swaps the threads table with setTable and restores it in a finally block.
 */
package com.lanbenor.findapp.view.subject;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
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
import com.lanbenor.findapp.bean.prot30.SubjectInfo;
import com.lanbenor.findapp.bean.prot30.SubjectReplyInfo;
import com.lanbenor.findapp.bean.subject.LessSubjectInfo;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.view.login.LoginActivity;
import com.lanbenor.findapp.view.login.RegisterActivity;
import com.lanbenor.findapp.view.main.MainActivity;
import com.lanbenor.findapp.view.main.ServerData;
import com.lanbenor.findapp.view.product.ProductDetailActivity;
import com.lanbenor.findapp.view.publish.SelectAppActivity;
import com.lanbenor.findapp.view.publish.SelectProductActivity;
import com.lanbenor.findapp.view.search.SearchSubjectActivity;
import com.lanbenor.findapp.view.user.MySubjectActivity;
import com.lanbenor.findapp.view.user.UserCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The topics channel (话题) from MainActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.App.class)
public class SubjectJobsTest extends WithServer {

	/** Main with the 话题 channel chosen from the left menu. */
	static MainActivity toTopics(MainActivity main) {
		// Clicks the channel list's child at index 3, passing 3 as both position and id, then runs
		// the loop for 500 ms so the fragment is swapped in and starts loading.
		ListView channels = (ListView) main.findViewById(R.id.channel_list);
		channels.performItemClick(channels.getChildAt(3), 3, 3);
		AppRun.run(500);
		return main;
	}

	/**
	 * Looks the fragment up by its class name as tag, so the result is null unless a fragment was
	 * added under that tag, as toTopics does.
	 */
	static SubjectFragment topics(MainActivity main) {
		return (SubjectFragment) main.getSupportFragmentManager().findFragmentByTag(SubjectFragment.class.getName());
	}

	/** The menu item of the topic channel with that id, as the action bar holds it. */
	static RoboMenuItem menuItem(MainActivity main, int id) {
		// Each call inflates the fragment's items into a new RoboMenu wrapped for
		// ActionBarSherlock, so the returned item belongs to that menu rather than to the live
		// action bar, and the cast gives null if no item has that id.
		RoboMenu menu = new RoboMenu(main);
		topics(main).onCreateOptionsMenu(new MenuWrapper(menu), main.getSupportMenuInflater());
		return (RoboMenuItem) menu.findItem(id);
	}

	/**
	 * The pull-to-refresh widget wraps a ListView; its adapter is the one holding the rows, so
	 * helpers read through the inner list.
	 */
	static ListView list(android.app.Activity activity, int id) {
		return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
	}

	/** Titles of the topic rows as drawn. */
	static List<String> titles(ListView list) {
		List<String> r = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		// A null adapter yields an empty result rather than failing, so waitFor can poll before
		// the fragment has set its adapter.
		for (int k = 0; a != null && k < a.getCount(); k++) {
			if (a.getItem(k) instanceof SubjectInfo) {
				// getView is given no recycled view, so each row is freshly bound and its text is
				// what the adapter shows for that item now.
				r.add(((TextView) a.getView(k, null, list).findViewById(R.id.subject_item_content)).getText().toString());
			}
		}
		return r;
	}

	/** Texts of the reply rows as drawn. */
	static List<String> replies(ListView list) {
		List<String> r = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		for (int k = 0; a != null && k < a.getCount(); k++) {
			if (a.getItem(k) instanceof SubjectReplyInfo) {
				r.add(((TextView) a.getView(k, null, list).findViewById(R.id.comment_item_content_text)).getText().toString());
			}
		}
		return r;
	}

	/** The list position of the row whose item has that title or text. */
	static int position(ListView list, String text) {
		for (int k = 0; k < list.getAdapter().getCount(); k++) {
			Object item = list.getAdapter().getItem(k);
			// The && pairs bind before the ||, so a row matches either as a topic by title or as a
			// reply by content; the first matching position is returned.
			if (item instanceof SubjectInfo && text.equals(((SubjectInfo) item).title)
					|| item instanceof SubjectReplyInfo && text.equals(((SubjectReplyInfo) item).content.p)) {
				return k;
			}
		}
		// A missing row fails the test with its text, instead of returning a position that would
		// click the wrong row.
		throw new AssertionError(text + " not listed");
	}

	static void tap(ListView list, String text) {
		int k = position(list, text);
		// The row view is built fresh and passed with position and id both k, which is what the
		// list's item listener receives.
		list.performItemClick(list.getAdapter().getView(k, null, list), k, k);
	}

	/** The finger pulling the list up from its end. */
	@SuppressWarnings("unchecked")
	static void pullUp(PullToRefreshListView view) throws Exception {
		// The library keeps its two-way refresh listener in a private field; calling its
		// onPullUpToRefresh directly runs the same load-more path a pull would, without simulating
		// touches. The field name must match the library's.
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener2<ListView>) f.get(view)).onPullUpToRefresh(view);
	}

	static void enter(EditText field, String text) {
		field.setText(text);
		// Only the ACTION_DOWN of Enter is sent, so this relies on the field's key handling acting
		// on the down event.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/** The topic's detail opened from the channel's list. */
	static SubjectDetailActivity openTopic(MainActivity main, String title) {
		ListView topics = list(main, R.id.subject_list);
		// The channel loads asynchronously, so the tap waits up to ten seconds for the title to be
		// drawn.
		AppRun.waitFor(() -> titles(topics).contains(title), 10000);
		tap(topics, title);
		return AppRun.next(main);
	}

	/**
	 * The threads table gets fifteen more topics, and the channel pages by fifteen: the three
	 * seeded topics then the added ones from 话题15 down fill 3 + 12 = 15 rows, a pull brings the
	 * last three, a further pull shows the end toast.
	 */
	@Test
	public void topicsComePagedByFifteenTopFirstAndARowOpensItsDetail() throws Exception {
		JsonArray seeded = ServerData.table("threads");
		// A deep copy keeps the seeded array untouched, so the finally block can restore it
		// exactly.
		JsonArray more = seeded.deepCopy();
		// Each id is 900 + k (901 to 915) and the stamp's two middle digits are 10 + k, so the
		// stamp grows with k and 话题15 carries the latest one; the asserts expect it first after
		// the seeded topics.
		for (int k = 1; k <= 15; k++) {
			more.add(JsonParser.parseString("{\"id\":\"" + (900 + k) + "\",\"forum\":\"1\",\"title\":\"话题" + k
					+ "\",\"user\":\"2\",\"p\":\"内容\",\"createdOn\":\"202611" + (10 + k) + "000000\"}"));
		}
		setTable("threads", more);
		try {
			MainActivity main = toTopics(AppRun.toMain());
			final ListView topics = list(main, R.id.subject_list);
			AppRun.waitFor(() -> titles(topics).size() == 15, 10000);
			assertEquals(Arrays.asList("你们都用什么记事应用？", "晒晒你的智能手环", "意见反馈专帖", "话题15"), titles(topics).subList(0, 4));

			pullUp((PullToRefreshListView) main.findViewById(R.id.subject_list));
			// 15 rows plus the remaining 话题3, 话题2, 话题1 give 18.
			AppRun.waitFor(() -> titles(topics).size() == 18, 10000);
			assertEquals(Arrays.asList("话题3", "话题2", "话题1"), titles(topics).subList(15, 18));
			pullUp((PullToRefreshListView) main.findViewById(R.id.subject_list));
			// Nothing is left to load, so only the toast is checked after a short run.
			AppRun.run(100);
			assertEquals("已经到底了!", ShadowToast.getTextOfLatestToast());

			SubjectDetailActivity detail = openTopic(main, "晒晒你的智能手环");
			// The detail's intent carries the topic summary the list put under
			// SubjectFragment.SER_KEY_LESSSUBJECT; topic 43 is the one tapped.
			LessSubjectInfo shown = detail.getIntent().getParcelableExtra(SubjectFragment.SER_KEY_LESSSUBJECT);
			assertEquals("43", shown.subjectId);
			assertEquals("戴了一个月，说说感受。", ((TextView) detail.findViewById(R.id.subject_detail_content)).getText().toString());
		} finally {
			setTable("threads", seeded);
		}
	}

	/**
	 * One topic's detail: its two replies, a like on one, the author avatar, the attached app's
	 * download, collecting, then a second topic's attached device.
	 */
	@Test
	public void detailShowsRepliesLikesOneOpensAuthorProductAndAppDownloadAndCollects() throws Exception {
		MainActivity main = toTopics(AppRun.toMain());
		SubjectDetailActivity detail = openTopic(main, "你们都用什么记事应用？");
		ListView replies = list(detail, R.id.subject_detail_replay_list);
		AppRun.waitFor(() -> replies(replies).size() == 2, 10000);
		assertEquals(Arrays.asList("+1，文章里也推荐过。", "我一直用记事本Plus，同步很方便。"), replies(replies));

		int k = position(replies, "我一直用记事本Plus，同步很方便。");
		// The like control is clicked on a freshly built row; the asserts then expect the toast
		// and reply 67's stored like count of 5.
		replies.getAdapter().getView(k, null, replies).findViewById(R.id.comment_item_agreecnt_layout).performClick();
		AppRun.waitFor(() -> "发表态度成功！".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals(5, comment("67").get("like").getAsInt());
		// Waits again for both replies to be drawn, so the steps below run on a settled list.
		AppRun.waitFor(() -> replies(replies).size() == 2, 10000);

		detail.findViewById(R.id.subject_detail_avatar).performClick();
		UserCenterActivity author = AppRun.next(detail);
		assertEquals("3", author.getIntent().getStringExtra("userId"));

		AdapterView<?> apps = (AdapterView<?>) detail.findViewById(R.id.subject_detail_apps);
		assertEquals(1, apps.getCount());
		apps.performItemClick(null, 0, 0);
		AppRun.run(100);
		assertEquals("开始下载记事本Plus", ShadowToast.getTextOfLatestToast());
		DownloadManager downloads = (DownloadManager) detail.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(downloads).getRequestCount());
		long id = 0;
		// Request ids need not start at 0, so this scans upward for the first stored request; the
		// count assert above ensures one exists and the loop ends.
		while (shadowOf(downloads).getRequest(id) == null) {
			id++;
		}
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
		// The download URL is built by YidumiServerApi from the app's stored apk path, and the
		// destination file is named after the app with .apk added.
		assertEquals(YidumiServerApi.getApkUrl("apk/app101.apk"), request.getUri().toString());
		assertEquals("记事本Plus.apk", request.getDestination().getLastPathSegment());

		RoboMenu menu = new RoboMenu(detail);
		// The activity fills a fresh RoboMenu; clicking its first item is expected to store the
		// topic in the member's thread collections, checked below through ServerState.
		detail.onCreateOptionsMenu(new MenuWrapper(menu));
		((RoboMenuItem) menu.getItem(0)).click();
		AppRun.waitFor(() -> "收藏成功！".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertTrue(ServerState.get("/v3/users/" + GlobalConstants.MemberId + "/forum_threads/collections").toString().contains("你们都用什么记事应用？"));

		// Going back finishes this detail, so openTopic can tap from main again and
		// AppRun.next(main) returns the new detail.
		detail.onBackPressed();
		detail = openTopic(main, "晒晒你的智能手环");
		((AdapterView<?>) detail.findViewById(R.id.subject_detail_devices)).performItemClick(null, 0, 0);
		ProductDetailActivity product = AppRun.next(detail);
		assertEquals("31", product.getIntent().getStringExtra("productId"));
	}

	/** Replaces one of the stand-in server's tables, under its lock as its routes run. */
	static void setTable(String name, JsonArray rows) throws Exception {
		// Reaches the in-process server through private fields: AppRun's static server, its store,
		// then the store's db JsonObject of tables.
		Field server = AppRun.class.getDeclaredField("server");
		server.setAccessible(true);
		Field store = server.get(null).getClass().getDeclaredField("store");
		store.setAccessible(true);
		Object st = store.get(server.get(null));
		Field db = st.getClass().getDeclaredField("db");
		db.setAccessible(true);
		// Locking the store object keeps the swap from interleaving with server routes that hold
		// the same lock; JsonObject.add replaces any table already under that name.
		synchronized (st) {
			((JsonObject) db.get(st)).add(name, rows);
		}
	}

	/**
	 * Scans the stored comments for a matching id and returns null when none matches, so a wrong
	 * id fails the caller with a NullPointerException.
	 */
	static JsonObject comment(String id) {
		for (JsonElement c : ServerData.table("comments")) {
			if (id.equals(c.getAsJsonObject().get("id").getAsString())) {
				return c.getAsJsonObject();
			}
		}
		return null;
	}

	/**
	 * Topic 43 starts with one reply; a reply to the topic makes two and is drawn first, a reply
	 * to that reply makes three and is stored with replyTo 69, and the topic row then reads 3回复.
	 */
	@Test
	public void replyToTheTopicAndToAReplyShowsTheNewOnesAndAnEmptyReplyIsRefused() {
		MainActivity main = toTopics(AppRun.toMain());
		SubjectDetailActivity detail = openTopic(main, "晒晒你的智能手环");
		ListView replies = list(detail, R.id.subject_detail_replay_list);
		AppRun.waitFor(() -> replies(replies).size() == 1, 10000);

		detail.findViewById(R.id.subject_detail_replay_edit).performClick();
		AppRun.run(500);
		// The reply box is a sliding view; the 500 ms run lets it finish opening before its title
		// is read.
		assertTrue(detail.slidingView.isOpened());
		assertEquals("发表跟帖", ((TextView) detail.findViewById(R.id.addcomment_title_text)).getText().toString());
		// With an empty field the send is refused with a toast and nothing is posted, so the count
		// stays at one.
		detail.findViewById(R.id.addcomment_ok_button).performClick();
		AppRun.run(100);
		assertEquals("请输入回复内容！", ShadowToast.getTextOfLatestToast());
		((EditText) detail.findViewById(R.id.addcomment_edit)).setText("一周一充");
		detail.findViewById(R.id.addcomment_ok_button).performClick();
		AppRun.waitFor(() -> replies(replies).size() == 2, 10000);
		assertEquals("回复成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("一周一充", replies(replies).get(0));

		// Tapping a reply row opens the same box titled 回复, so the next send is stored as a reply
		// to that row.
		tap(replies, "续航怎么样？");
		AppRun.run(500);
		assertEquals("回复", ((TextView) detail.findViewById(R.id.addcomment_title_text)).getText().toString());
		((EditText) detail.findViewById(R.id.addcomment_edit)).setText("大概七天");
		detail.findViewById(R.id.addcomment_ok_button).performClick();
		AppRun.waitFor(() -> replies(replies).size() == 3, 10000);
		assertEquals("大概七天", replies(replies).get(0));
		JsonObject stored = null;
		// The scan keeps the last match, so the newest stored comment with that text is the one
		// checked.
		for (JsonElement c : ServerData.table("comments")) {
			if ("大概七天".equals(c.getAsJsonObject().get("p").getAsString())) {
				stored = c.getAsJsonObject();
			}
		}
		assertEquals("69", stored.get("replyTo").getAsString());

		detail.onBackPressed();
		// The detail has finished; handing its result to main makes the topic list reload, which
		// the wait below needs to see the new count.
		back(detail, main);
		ListView topics = list(main, R.id.subject_list);
		// Both the title and the row's reply count label are polled because the reload is
		// asynchronous.
		AppRun.waitFor(() -> titles(topics).contains("晒晒你的智能手环") && "3回复".equals(((TextView) topics.getAdapter().getView(position(topics, "晒晒你的智能手环"), null, topics)
				.findViewById(R.id.subject_item_replay_count)).getText().toString()), 10000);
	}

	/**
	 * Search from the channel's action bar: the keyword is sent with Enter and only the matching
	 * topic should be listed.
	 */
	@Test
	public void searchFindsTopicsByKeyword() {
		MainActivity main = toTopics(AppRun.toMain());
		menuItem(main, ActionBarUtil.SearchMenuItemId).click();
		SearchSubjectActivity search = AppRun.next(main);
		ListView found = list(search, R.id.yidu_ptrlist);
		enter((EditText) search.findViewById(R.id.search_header_edit), "手环");
		AppRun.waitFor(() -> titles(found).equals(Arrays.asList("晒晒你的智能手环")), 10000);
		tap(found, "晒晒你的智能手环");
		SubjectDetailActivity detail = AppRun.next(search);
		// The key is read from SubjectDetailActivity here and from SubjectFragment in the paging
		// test, so both constants must name the same extra for both tests to pass.
		assertEquals("43", ((LessSubjectInfo) detail.getIntent().getParcelableExtra(SubjectDetailActivity.SER_KEY_LESSSUBJECT)).subjectId);
	}

	/**
	 * The detail is started only with a subjectId extra, as a link would, so it must load the
	 * topic itself; an unknown id shows the server's message and never inflates the content view.
	 */
	@Test
	public void topicOpenedByIdIsLoadedAndAMissingOneShowsTheServersMessage() {
		MainActivity main = AppRun.toMain();
		SubjectDetailActivity missing = Robolectric.buildActivity(SubjectDetailActivity.class,
				new Intent(main, SubjectDetailActivity.class).putExtra("subjectId", "999")).setup().get();
		AppRun.waitFor(() -> "内容不存在或已删除".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertNull(missing.findViewById(R.id.subject_detail_content));

		SubjectDetailActivity detail = Robolectric.buildActivity(SubjectDetailActivity.class,
				new Intent(main, SubjectDetailActivity.class).putExtra("subjectId", "43")).setup().get();
		ListView replies = list(detail, R.id.subject_detail_replay_list);
		AppRun.waitFor(() -> replies(replies).equals(Arrays.asList("续航怎么样？")), 10000);
		assertEquals("戴了一个月，说说感受。", ((TextView) detail.findViewById(R.id.subject_detail_content)).getText().toString());
	}

	/**
	 * With backToExit set, a back press while the reply box is open only closes the box: the
	 * screen is not finishing and no other screen is started.
	 */
	@Test
	public void backClosingTheReplyBoxOfATopicOpenedByALinkKeepsTheApp() {
		MainActivity main = AppRun.toMain();
		SubjectDetailActivity detail = Robolectric.buildActivity(SubjectDetailActivity.class,
				new Intent(main, SubjectDetailActivity.class).putExtra("subjectId", "43").putExtra("backToExit", 1)).setup().get();
		AppRun.waitFor(() -> detail.findViewById(R.id.subject_detail_content) != null, 10000);
		detail.findViewById(R.id.subject_detail_replay_edit).performClick();
		AppRun.run(500);
		detail.onBackPressed();
		AppRun.run(500);
		assertFalse(detail.slidingView.isOpened());
		assertFalse(detail.isFinishing());
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	/** A seed user logged in through the register prompt the create item opens for the default user. */
	static void logIn(MainActivity main, String name) {
		// For the default user this item opens the register prompt, which leads to the login
		// screen.
		menuItem(main, 8005).click();
		RegisterActivity register = AppRun.next(main);
		register.findViewById(R.id.register_login).performClick();
		LoginActivity login = AppRun.next(register);
		((EditText) login.findViewById(R.id.login_userId)).setText(name);
		((EditText) login.findViewById(R.id.login_password)).setText("123456");
		login.findViewById(R.id.logininto_login).performClick();
		// Login finishes its screen once the server accepts it; the extra 500 ms lets main take in
		// the new member before the caller goes on.
		AppRun.waitFor(() -> login.isFinishing(), 10000);
		AppRun.run(500);
	}

	/** Hands the finished screen's result back to the screen that started it, as Android does. */
	static void back(Activity finished, Activity caller) {
		assertTrue(finished.isFinishing());
		// Delivers the finished screen's request intent, result code and result data to the
		// caller's onActivityResult; chained calls must run innermost screen first.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		AppRun.run(100);
	}

	/** Ticks the row's box in a picker's result list. */
	static void pick(Activity picker, String keyword) {
		ListView found = list(picker, R.id.selectApp_lv);
		enter((EditText) picker.findViewById(R.id.searchKey), keyword);
		// Rows exist once the adapter counts more items than headers plus footers; the first
		// result row sits right after the headers.
		AppRun.waitFor(() -> found.getAdapter().getCount() > found.getHeaderViewsCount() + found.getFooterViewsCount(), 10000);
		found.getAdapter().getView(found.getHeaderViewsCount(), null, found).findViewById(R.id.selectButton).performClick();
		AppRun.run(100);
	}

	/**
	 * Publishing goes title and text, picture, preview, app, product: a missing title is refused
	 * before any screen starts, and the stored thread then holds the user, text, uploaded picture
	 * path and one app and one device id.
	 */
	@Test
	public void createdTopicWithPictureAppAndProductIsPublishedThroughThePreviewAndListed() throws Exception {
		MainActivity main = toTopics(AppRun.toMain());
		logIn(main, "momo");
		menuItem(main, 8005).click();
		SubjectCreateActivity create = AppRun.next(main);
		((EditText) create.findViewById(R.id.writeArticle_edit)).setText("求推荐骑行码表");
		create.findViewById(R.id.btn_next).performClick();
		AppRun.run(100);
		assertEquals("请输入标题和内容", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(create).peekNextStartedActivity());
		((EditText) create.findViewById(R.id.writeArticle_title)).setText("周末骑行");
		create.findViewById(R.id.btn_next).performClick();
		SubjectSelectImgActivity selectImg = AppRun.next(create);

		File picture = new File(selectImg.getCacheDir(), "ride.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A 40 × 30 PNG is written to the cache directory so the picker's result can point at
			// a real file.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		selectImg.findViewById(R.id.subjectselectimg_pick).performClick();
		Intent pickIntent = shadowOf(selectImg).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pickIntent.getAction());
		// The picker's result is delivered by hand with the file's Uri as its data; the clear
		// button then becomes visible.
		shadowOf(selectImg).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		assertEquals(View.VISIBLE, selectImg.findViewById(R.id.subjectselectimg_clear).getVisibility());
		selectImg.findViewById(R.id.subjectselectimg_preview).performClick();
		selectImg.findViewById(R.id.btn_next).performClick();
		SubjectPreviewActivity preview = AppRun.next(selectImg);
		assertEquals("周末骑行", ((TextView) preview.findViewById(R.id.writeArticle_title)).getText().toString());
		preview.findViewById(R.id.btn_next).performClick();

		SelectAppActivity apps = AppRun.next(preview);
		pick(apps, "记事");
		apps.findViewById(R.id.btn_next).performClick();
		SelectProductActivity products = AppRun.next(apps);
		pick(products, "手环");
		products.findViewById(R.id.btn_finish).performClick();
		AppRun.waitFor(() -> products.isFinishing(), 10000);
		assertEquals("创建话题成功！", ShadowToast.getTextOfLatestToast());
		ListView panel = (ListView) main.findViewById(R.id.function_list);
		// The right panel's fifth row shows the user's topic count, which is expected to reach 2
		// once the new topic is counted.
		AppRun.waitFor(() -> "2".equals(((TextView) panel.getAdapter().getView(4, null, panel).findViewById(R.id.function_item_count)).getText().toString()), 10000);

		JsonObject stored = null;
		for (JsonElement t : ServerData.table("threads")) {
			if ("周末骑行".equals(t.getAsJsonObject().get("title").getAsString())) {
				stored = t.getAsJsonObject();
			}
		}
		assertEquals("3", stored.get("user").getAsString());
		assertEquals("求推荐骑行码表", stored.get("p").getAsString());
		assertTrue(stored.get("img").getAsString().startsWith("upload/"));
		assertEquals("[\"101\"]", stored.get("apps").toString());
		assertEquals("[\"31\"]", stored.get("smartDevices").toString());

		// Each screen's result is handed back in reverse start order, from the product picker out
		// to main, whose list then reloads and shows the new topic second of four.
		back(products, apps);
		back(apps, preview);
		back(preview, selectImg);
		back(selectImg, create);
		back(create, main);
		ListView topics = list(main, R.id.subject_list);
		AppRun.waitFor(() -> titles(topics).size() == 4, 10000);
		assertEquals("周末骑行", titles(topics).get(1));
	}

	/**
	 * After logging in, the right panel's fifth row opens the user's own topics, which should list
	 * only that user's topic.
	 */
	@Test
	public void myTopicsFromTheRightPanelListTheUsersOwn() {
		MainActivity main = toTopics(AppRun.toMain());
		logIn(main, "lin");
		main.slidingMenu.showSecondaryMenu();
		shadowOf((ListView) main.findViewById(R.id.function_list)).performItemClick(4);
		MySubjectActivity mine = AppRun.next(main);
		ListView topics = list(mine, R.id.yidu_ptrlist);
		AppRun.waitFor(() -> titles(topics).equals(Arrays.asList("晒晒你的智能手环")), 10000);
	}
}
