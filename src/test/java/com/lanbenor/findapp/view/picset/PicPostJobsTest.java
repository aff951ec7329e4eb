/*
 * Covers picture posts through Robolectric. Tests page through posts from the main screen's
 * picture tab and use the post page's subscribe button and links. Others cover pinch zoom,
 * deleting, saving a picture and comments, plus publishing a post whose app and product come from
 * two pickers. A server is started before and stopped after each test, so each test's counts and
 * edits begin from the same seed. The static helpers at the end are also imported by other test
 * classes: they open the tab or a post, log in, search and tick in pickers, pass results back,
 * write picture files, count rows and build multi-finger touches.
 */
package com.lanbenor.findapp.view.picset;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.androidquery.AQuery;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanbenor.findapp.AppRun;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.ServerState;
import com.lanbenor.findapp.bean.prot30.ArticleComment;
import com.lanbenor.findapp.bean.prot30.IssuePicInfo;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.view.comment.IssuePicCommentActivity;
import com.lanbenor.findapp.view.issue.IssuePicActivity;
import com.lanbenor.findapp.view.main.MainActivity;
import com.lanbenor.findapp.view.main.ServerData;
import com.lanbenor.findapp.view.product.ProductDetailActivity;
import com.lanbenor.findapp.view.publish.SelectAppActivity;
import com.lanbenor.findapp.view.publish.SelectProductActivity;
import com.lanbenor.findapp.view.user.MyPicSetActivity;
import com.lanbenor.findapp.view.yidu.YiDuFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;

/** Picture posts (晒图) from the 一度 picture tab, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.App.class)
public class PicPostJobsTest {

	/** Each test counts and changes the posts: a fresh store from the seed for each. */
	@Before
	public void startServer() throws Exception {
		AppRun.startServer();
	}

	@After
	public void stopServer() {
		AppRun.stopServer();
	}

	@Test
	public void aRowOfThePictureTabOpensThePagerWhichLoadsTheNextPageAsTheUserSwipes() throws Exception {
		MainActivity main = AppRun.toMain();
		// The 22 posts are added before the tab loads, so the newest, 图21, heads the list. The
		// index reads x/25, counting these 22 and the seeded posts that the delete test sees as
		// 3/3.
		for (int i = 0; i < 22; i++) {
			ServerState.post("/v3/imgs", "{\"content\":\"图" + i + "\",\"coverfigure\":\"img/pic81.jpg\"}");
		}
		IssuePicDetailActivity pic = openPost(main, null);
		assertEquals("1/25", text(pic, R.id.issuepic_detail_idx_txt));
		assertEquals("图21", text(pic, R.id.issuepic_detail_content_text));

		final ViewPager pager = (ViewPager) pic.findViewById(R.id.issuepic_detail_pager);
		// Only part of the list is in the pager at first. Swiping must load the rest, so the page
		// count reaches 25 while the index moves to 2/25.
		AppRun.swipeLeft(pager);
		AppRun.waitFor(() -> pager.getAdapter().getCount() == 25, 10000);
		assertEquals("2/25", text(pic, R.id.issuepic_detail_idx_txt));
		assertEquals("图20", text(pic, R.id.issuepic_detail_content_text));
	}

	@Test
	public void theDescriptionSubscribesTheAuthorAndOpensTheirSetTheLinkedProductAndApp() throws Exception {
		MainActivity main = AppRun.toMain();
		IssuePicDetailActivity pic = openPost(main, "82");
		assertEquals("新桌面和新音箱", text(pic, R.id.issuepic_detail_content_text));
		assertEquals("莫莫", text(pic, R.id.issuepic_detail_nick_txt));

		// Each tap toggles the subscription: the first adds user 3 to the member's subscriptions
		// and the second empties them again. The hidden loading view marks each request's end.
		pic.findViewById(R.id.issuepic_detail_scribe_image).performClick();
		AppRun.waitFor(() -> pic.findViewById(R.id.issuepic_detail_scribe_loading).getVisibility() == View.GONE, 10000);
		JsonArray subs = ServerState.get("/v3/users/me/subscribes/users").getAsJsonArray("results");
		assertEquals("3", subs.get(0).getAsJsonObject().get("id").getAsString());
		pic.findViewById(R.id.issuepic_detail_scribe_image).performClick();
		AppRun.waitFor(() -> pic.findViewById(R.id.issuepic_detail_scribe_loading).getVisibility() == View.GONE, 10000);
		assertEquals(0, ServerState.get("/v3/users/me/subscribes/users").get("total").getAsInt());

		pic.findViewById(R.id.issuepic_detail_viewpicset_text).performClick();
		assertEquals("3", shadowOf(pic).getNextStartedActivity().getStringExtra("userId"));
		pic.findViewById(R.id.issuepic_detail_desc_product_layout).performClick();
		Intent product = shadowOf(pic).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());

		// The app link asks first in a dialog. Confirming records a click with app 101, origin 2
		// and this post's id as objId.
		pic.findViewById(R.id.issuepic_detail_desc_app_layout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(() -> ServerData.table("clicks").size() > 0, 10000);
		JsonObject click = ServerData.table("clicks").get(0).getAsJsonObject();
		assertEquals("101", click.get("app").getAsString());
		assertEquals(2, click.get("origin").getAsInt());
		assertEquals("82", click.get("objId").getAsString());
	}

	@Test
	public void twoFingersZoomThePictureAndAZoomedPictureIsPannedInsteadOfPaged() throws Exception {
		IssuePicDetailActivity pic = openPost(AppRun.toMain(), null);
		ViewPager pager = (ViewPager) pic.findViewById(R.id.issuepic_detail_pager);
		final ImageView image = (ImageView) pager.getChildAt(0).findViewById(R.id.issuepic_detail_image);
		AppRun.waitFor(() -> image.getDrawable() != null, 10000);
		// The scale is recorded once the picture is drawn fitted, as the baseline for the zoom.
		float fitted = scale(image);

		int x = pager.getWidth() / 2, y = pager.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		// Fingers far enough apart to be a pinch (the minimum span), spreading 5 px a step.
		pager.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, x - 90, y));
		// The second finger's down event carries pointer index 1 in the action's index bits.
		pager.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 90, y, x + 90, y));
		// Each step moves each finger 5 px outward, so the span grows from 180 to 310 px over 13
		// steps, a ratio of about 1.72. That clears the 1.3 the assert asks for.
		for (int i = 1; i <= 13; i++) {
			pager.dispatchTouchEvent(touch(t + i * 20, MotionEvent.ACTION_MOVE, x - 90 - i * 5, y, x + 90 + i * 5, y));
		}
		pager.dispatchTouchEvent(touch(t + 280, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 155, y, x + 155, y));
		pager.dispatchTouchEvent(touch(t + 300, MotionEvent.ACTION_UP, x - 155, y));
		assertTrue(scale(image) + " / " + fitted, scale(image) > fitted * 1.3f);

		// While zoomed, a swipe pans the picture instead of paging, so the current item stays 0
		// and the index still reads 1/3.
		AppRun.swipeLeft(pager);
		assertEquals(0, pager.getCurrentItem());
		assertEquals("1/3", text(pic, R.id.issuepic_detail_idx_txt));
	}

	@Test
	public void deletingMyOwnPostAsksFirstThenRemovesItFromTheServerAndThePager() throws Exception {
		// Post 81 is the last of the three and belongs to lin, so the delete control applies.
		IssuePicDetailActivity pic = openPost(logIn("lin"), "81");
		assertEquals("3/3", text(pic, R.id.issuepic_detail_idx_txt));
		pic.findViewById(R.id.issuepic_detail_del_layout).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(ask).getMessage().toString().contains("确认删除吗"));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(() -> "删除晒图成功！".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertFalse(ServerData.table("imgs").toString().contains("周末的湖边"));
		// After deletion the pager shrinks to two pages and shows the post now last, 82.
		assertEquals("2/2", text(pic, R.id.issuepic_detail_idx_txt));
		assertEquals("新桌面和新音箱", text(pic, R.id.issuepic_detail_content_text));
	}

	@Test
	public void savingAPictureCopiesItIntoTheDownloadFolder() throws Exception {
		final IssuePicDetailActivity pic = openPost(AppRun.toMain(), "82");
		final String url = YidumiServerApi.getImageUrl("img/pic82.jpg");
		final int size = new URL(url).openConnection().getContentLength();
		// The library writes its cache file after creating it: wait until it is whole.
		AppRun.waitFor(() -> new AQuery(pic).getCachedFile(url) != null && new AQuery(pic).getCachedFile(url).length() == size, 10000);
		File saved = new File(GlobalConstants.DefaultDownloadDirectory, "pic82.jpg");
		// A folder in the picture's place fails the copy; once it is gone, saving again works.
		assertTrue(saved.mkdirs());
		pic.findViewById(R.id.issuepic_detail_down_layout).performClick();
		AppRun.run(1000);
		assertTrue(saved.delete());
		pic.findViewById(R.id.issuepic_detail_down_layout).performClick();
		AppRun.waitFor(() -> ("下载图片到" + saved.getPath()).equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertArrayEquals(Files.readAllBytes(new AQuery(pic).getCachedFile(url).toPath()), Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void commentsListAddReplyAndLikeAndAnEmptyCommentIsRefused() throws Exception {
		final IssuePicDetailActivity pic = openPost(AppRun.toMain(), "81");
		assertEquals("1", text(pic, R.id.issuepic_detail_comment_count));
		pic.findViewById(R.id.issuepic_detail_comment_layout).performClick();
		final IssuePicCommentActivity comments = AppRun.next(pic);
		final ListView list = ((PullToRefreshListView) comments.findViewById(R.id.yidu_ptrlist)).getRefreshableView();
		// The seeded post has one comment, matching the count shown on the post page.
		AppRun.waitFor(() -> rows(list) == 1, 10000);

		comments.findViewById(R.id.comment_add_comment_button).performClick();
		// Sending with an empty box is refused with a toast and adds no row.
		comments.findViewById(R.id.addcomment_ok_button).performClick();
		AppRun.run(100);
		assertEquals("请输入评论内容！", ShadowToast.getTextOfLatestToast());
		((EditText) comments.findViewById(R.id.addcomment_edit)).setText("光线很柔和");
		comments.findViewById(R.id.addcomment_ok_button).performClick();
		AppRun.waitFor(() -> rows(list) == 2, 10000);
		// The post page's comment count follows the new comment.
		assertEquals("2", text(pic, R.id.issuepic_detail_comment_count));

		// The new comment is now on top, so the seeded one sits one row below the headers.
		int old = list.getHeaderViewsCount() + 1;
		assertEquals("拍得真好。", ((ArticleComment) list.getAdapter().getItem(old)).content.p);
		// Tapping a comment turns the box into a reply (回复). The reply is stored with the tapped
		// comment's text as its quote.
		list.performItemClick(list.getAdapter().getView(old, null, list), old, old);
		assertEquals("回复", text(comments, R.id.addcomment_title_text));
		((EditText) comments.findViewById(R.id.addcomment_edit)).setText("同意");
		comments.findViewById(R.id.addcomment_ok_button).performClick();
		AppRun.waitFor(() -> rows(list) == 3, 10000);
		// Results are newest first, so element 0 is the reply just sent.
		JsonObject reply = ServerState.get("/v3/imgs/81/comments").getAsJsonArray("results").get(0).getAsJsonObject();
		assertEquals("同意", reply.getAsJsonObject("content").get("p").getAsString());
		assertEquals("拍得真好。", reply.getAsJsonObject("content").getAsJsonObject("quote").get("p").getAsString());

		// The third data row is the seeded comment. The server's third result must then report 3
		// likes.
		final View row = list.getAdapter().getView(list.getHeaderViewsCount() + 2, null, list);
		row.findViewById(R.id.comment_item_agreecnt_layout).performClick();
		AppRun.waitFor(() -> "发表态度成功！".equals(ShadowToast.getTextOfLatestToast()), 10000);
		JsonObject liked = ServerState.get("/v3/imgs/81/comments").getAsJsonArray("results").get(2).getAsJsonObject();
		assertEquals(3, liked.getAsJsonObject("attitudes").getAsJsonObject("count").get("like").getAsInt());
	}

	@Test
	public void publishingFromThePictureTabUploadsThePictureWithTextAppAndProductAndMyPictureSetListsIt() throws Exception {
		MainActivity main = logIn("lin");
		pictureTab(main);
		YiDuFragment yidu = (YiDuFragment) main.getSupportFragmentManager().getFragments().get(0);
		// mMenu is private in YiDuFragment and is read by reflection, so the publish item can be
		// triggered by its id.
		Field menu = YiDuFragment.class.getDeclaredField("mMenu");
		menu.setAccessible(true);
		((MenuWrapper) menu.get(yidu)).unwrap().performIdentifierAction(ActionBarUtil.IssuePicMenuItemId, 0);
		IssuePicActivity issue = AppRun.next(main);

		// Next with no picture chosen shows a toast and starts no screen.
		issue.findViewById(R.id.btn_next).performClick();
		AppRun.run(100);
		assertEquals("请选择一张图片", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(issue).peekNextStartedActivity());
		issue.findViewById(R.id.issuepic_camera).performClick();
		Intent camera = shadowOf(issue).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera's result carries a file Uri in its data.
		shadowOf(issue).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("shot.png"))));
		((EditText) issue.findViewById(R.id.writeArticle_edit)).setText("阳台上的新花");
		issue.findViewById(R.id.btn_next).performClick();

		SelectAppActivity apps = AppRun.next(issue);
		search(apps, "记事本");
		tickFirst(apps);
		apps.findViewById(R.id.btn_next).performClick();
		SelectProductActivity products = AppRun.next(apps);
		search(products, "小橙");
		tickFirst(products);
		products.findViewById(R.id.btn_finish).performClick();
		AppRun.waitFor(() -> products.isFinishing(), 10000);
		// Results travel back in reverse: from the product picker to the app picker, then from the
		// app picker to the publish screen, which then finishes.
		giveBack(apps, products);
		giveBack(issue, apps);
		assertTrue(issue.isFinishing());

		// The query filters by user 2, and element 0 is taken as the post just made.
		JsonObject post = ServerState.get("/v3/imgs?user=2").getAsJsonArray("results").get(0).getAsJsonObject();
		assertEquals("阳台上的新花", post.get("content").getAsString());
		assertEquals("101", post.getAsJsonObject("apps").getAsJsonArray("android").get(0).getAsJsonObject().get("id").getAsString());
		assertEquals("33", post.getAsJsonArray("smartDevices").get(0).getAsJsonObject().get("id").getAsString());
		// The cover path must serve a non-empty image.
		URLConnection img = new URL(YidumiServerApi.getImageUrl(post.get("coverfigure").getAsString())).openConnection();
		assertTrue(img.getContentLength() > 0);

		// The panel's 我的图集 count follows (IssuePicAddEvent), and the set lists the post first.
		main.slidingMenu.showSecondaryMenu();
		final ListView panel = (ListView) main.findViewById(R.id.function_list);
		AppRun.waitFor(() -> "2".equals(((TextView) panel.getAdapter().getView(2, null, panel).findViewById(R.id.function_item_count)).getText().toString()), 10000);
		panel.performItemClick(panel.getAdapter().getView(2, null, panel), 2, 2);
		MyPicSetActivity set = AppRun.next(main);
		final ListView mine = ((PullToRefreshListView) set.findViewById(R.id.yidu_ptrlist)).getRefreshableView();
		AppRun.waitFor(() -> rows(mine) == 2, 10000);
		assertEquals("阳台上的新花", ((IssuePicInfo) mine.getAdapter().getItem(mine.getHeaderViewsCount())).content);
	}

	@Test
	public void fromThePanelACameraShotAndTextAreKeptWhenTheUserComesBackFromTheAppPickerWithTheAppsChosen() throws Exception {
		MainActivity main = logIn("lin");
		main.slidingMenu.showSecondaryMenu();
		main.findViewById(R.id.function_issuepic_button).performClick();
		IssuePicActivity issue = AppRun.next(main);
		issue.findViewById(R.id.issuepic_camera).performClick();
		// Without EXTRA_OUTPUT the camera hands back a small bitmap in the "data" extra.
		shadowOf(issue).receiveResult(shadowOf(issue).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
		assertNotNull(((ImageView) issue.findViewById(R.id.writeArticle_image)).getDrawable());
		((EditText) issue.findViewById(R.id.writeArticle_edit)).setText("草稿");
		issue.findViewById(R.id.btn_next).performClick();
		SelectAppActivity apps = AppRun.next(issue);
		search(apps, "记事本");
		tickFirst(apps);
		// Backing out of the picker returns to the publish screen without finishing it.
		apps.onBackPressed();
		giveBack(issue, apps);

		assertFalse(issue.isFinishing());
		// The draft text survives the round trip.
		assertEquals("草稿", text(issue, R.id.writeArticle_edit));
		issue.findViewById(R.id.btn_next).performClick();
		SelectAppActivity again = AppRun.next(issue);
		// Reopening the picker shows the earlier ticked app in its visible selected list.
		assertEquals(1, ((AdapterView<?>) again.findViewById(R.id.selectedApp_lv)).getAdapter().getCount());
		assertEquals(View.VISIBLE, again.findViewById(R.id.selectedApp_lv).getVisibility());
	}

	/** Main on the 一度 picture tab (晒图), its list loaded. */
	static ListView pictureTab(MainActivity main) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.yidu_pager);
		// Page 2 is selected and given half a second to settle. instantiateItem is then called to
		// reach that page's fragment and its list.
		pager.setCurrentItem(2);
		AppRun.run(500);
		Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 2);
		final ListView list = ((PullToRefreshListView) page.getView().findViewById(R.id.yidu_ptrlist)).getRefreshableView();
		// The list counts as loaded once it has rows beyond its header and footer views.
		AppRun.waitFor(() -> list.getAdapter() != null
				&& list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount(), 10000);
		return list;
	}

	/** The picture tab's row of the post with the given id (the first row for null) tapped: the pager over the loaded list. */
	static IssuePicDetailActivity openPost(MainActivity main, String id) {
		ListView list = pictureTab(main);
		int position = list.getHeaderViewsCount();
		// The scan starts at the first data row. An id missing from the loaded list runs past the
		// adapter's end and fails there.
		while (id != null && !id.equals(((IssuePicInfo) list.getAdapter().getItem(position)).id)) {
			position++;
		}
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		IssuePicDetailActivity pic = AppRun.next(main);
		// The half-second run lets the new pager lay out its first page before callers read it.
		AppRun.run(500);
		return pic;
	}

	/** A seed user logged in (AppRun.logIn), back on the main content. */
	public static MainActivity logIn(String name) {
		MainActivity main = AppRun.logIn(name);
		// Login can leave a menu open, and showing the content puts every caller in the same
		// state.
		main.slidingMenu.showContent();
		return main;
	}

	/** A search typed in a picker's box and sent with the Enter key; its result rows loaded. */
	public static void search(Activity picker, String key) {
		TextView box = (TextView) picker.findViewById(R.id.searchKey);
		box.setText(key);
		// Only the key-down event is sent; the wait then requires at least one result row.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		final ListView found = ((PullToRefreshListView) picker.findViewById(R.id.selectApp_lv)).getRefreshableView();
		AppRun.waitFor(() -> rows(found) > 0, 10000);
	}

	/** The first found row of a picker ticked. */
	public static void tickFirst(Activity picker) {
		ListView found = ((PullToRefreshListView) picker.findViewById(R.id.selectApp_lv)).getRefreshableView();
		// The first data row's view is built from the adapter, and its select button is clicked;
		// the short run lets the tick take effect.
		found.getAdapter().getView(found.getHeaderViewsCount(), null, found).findViewById(R.id.selectButton).performClick();
		AppRun.run(100);
	}

	/** What a screen started for a result hands back to its caller when it finishes. */
	public static void giveBack(Activity caller, Activity finished) {
		// The finished screen's own start intent identifies which request the caller receives the
		// result for.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** A picture file as the camera or gallery leaves it. */
	public static File picture(String name) throws Exception {
		// Each call writes a 64×48 PNG into the cache folder, so reusing a name rewrites that
		// file.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	public static int rows(ListView list) {
		// A list with no adapter yet counts as 0 rows. Otherwise header and footer views are
		// subtracted from the adapter's count.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The picture's scale as drawn. */
	static float scale(ImageView image) {
		float[] m = new float[9];
		image.getImageMatrix().getValues(m);
		// Only the x scale is read, which suffices to compare fitted and zoomed sizes.
		return m[Matrix.MSCALE_X];
	}

	/** A touch of one or two fingers at the given x, y pairs. */
	static MotionEvent touch(long t, int action, float... xy) {
		// Pairs in xy become pointers with ids 0 to n - 1. An odd trailing value is ignored by the
		// integer division.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Down time and event time are both set to t, with pressure and size 1 and the touchscreen
		// source.
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
