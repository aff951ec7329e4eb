/*
 * Robolectric tests for collecting and uncollecting articles, products and topics, and for the
 * right panel's lists of my messages, articles, picture sets and favourites. Each test acts
 * through views and menus and waits with AppRun.waitFor for asynchronous loads. It checks both the
 * screen and the server data, which is read with ServerState.get or edited through YiduJobsTest.db
 * under the lock of YiduJobsTest.store(). waitRows polls a pull-to-refresh list until it shows an
 * exact number of data rows, as counted by rows without headers and footers. openMine clicks a
 * position of the right panel's function list, and collected reads my collection ids of one kind
 * from the server.
 */
package com.lanbenor.findapp.view.user;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanbenor.findapp.AppRun;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.ServerState;
import com.lanbenor.findapp.WithServer;
import com.lanbenor.findapp.utils.IdsUtils;
import com.lanbenor.findapp.view.login.RegisterActivity;
import com.lanbenor.findapp.view.main.MainActivity;
import com.lanbenor.findapp.view.picset.IssuePicDetailActivity;
import com.lanbenor.findapp.view.product.ProductDetailActivity;
import com.lanbenor.findapp.view.subject.SubjectDetailActivity;
import com.lanbenor.findapp.view.yidu.ArticleActivity;
import com.lanbenor.findapp.view.yidu.YiduJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Favourites and the right panel's "my" lists, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.App.class)
public class MyListsJobsTest extends WithServer {

	@Test
	public void anArticleIsCollectedAndUncollectedWithItsMarkInTheListAndWithoutAUserRegistrationOpens() {
		MainActivity main = AppRun.toMain();
		ViewPager pager = (ViewPager) main.findViewById(R.id.yidu_pager);
		// instantiateItem returns the first tab's fragment, whose view holds the article list.
		View page = ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView();
		ListView list = waitRows(page, 4);
		// Adapter positions include header views, so this is the fourth data row, the article with
		// id 11.
		int row = list.getHeaderViewsCount() + 3;
		shadowOf(list).performItemClick(row);
		ArticleActivity article = AppRun.next(main);
		View mark = article.findViewById(R.id.appdetail_mark);
		// Waiting for a click listener on the mark means the article screen has wired it before
		// the test clicks.
		AppRun.waitFor(() -> mark.hasOnClickListeners(), 10000);

		mark.performClick();
		// Each click toggles the collection. The local favourites, the server's collection and the
		// list row's left mark all follow: VISIBLE after collecting, INVISIBLE after uncollecting.
		AppRun.waitFor(() -> IdsUtils.isMyFavArtile("11"), 10000);
		assertTrue(collected("articles").contains("11"));
		assertEquals(View.VISIBLE, list.getAdapter().getView(row, null, list).findViewById(R.id.yidu_listitem_leftmark).getVisibility());
		mark.performClick();
		AppRun.waitFor(() -> !IdsUtils.isMyFavArtile("11"), 10000);
		assertFalse(collected("articles").contains("11"));
		assertEquals(View.INVISIBLE, list.getAdapter().getView(row, null, list).findViewById(R.id.yidu_listitem_leftmark).getVisibility());

		// No user: the registration could not be made.
		GlobalConstants.MemberId = null;
		mark.performClick();
		assertTrue(AppRun.next(article) instanceof RegisterActivity);
	}

	@Test
	public void aProductAndATopicAreCollectedAndUncollected() {
		MainActivity main = AppRun.toMain();
		ListView channels = (ListView) main.findViewById(R.id.channel_list);
		// Channel position 2 switches main to the product pager, and AppRun.run gives the switch
		// time to build it.
		shadowOf(channels).performItemClick(2);
		AppRun.run(500);
		ViewPager pager = (ViewPager) main.findViewById(R.id.product_pager);
		ListView products = waitRows(((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView(), 4);
		shadowOf(products).performItemClick(products.getHeaderViewsCount());
		ProductDetailActivity product = AppRun.next(main);
		// The product id comes either from a productId extra or from the ProductInfo passed whole,
		// whichever the list put in the intent.
		String id = product.getIntent().hasExtra("productId") ? product.getIntent().getStringExtra("productId")
				: ((com.lanbenor.findapp.bean.prot30.ProductInfo) product.getIntent().getSerializableExtra("productInfo")).id;
		View mark = product.findViewById(R.id.appdetail_mark);
		AppRun.waitFor(() -> mark.hasOnClickListeners(), 10000);
		mark.performClick();
		AppRun.waitFor(() -> IdsUtils.isMyFavProduct(id), 10000);
		assertTrue(collected("devices").contains(id));
		mark.performClick();
		AppRun.waitFor(() -> !IdsUtils.isMyFavProduct(id), 10000);
		assertFalse(collected("devices").contains(id));

		SubjectDetailActivity topic = Robolectric.buildActivity(SubjectDetailActivity.class,
				new Intent().putExtra("subjectId", "41")).setup().get();
		RoboMenu menu = new RoboMenu(topic);
		// The topic's menu is rebuilt on each poll until onCreateOptionsMenu adds an item; that
		// first item toggles the collection.
		AppRun.waitFor(() -> {
			topic.onCreateOptionsMenu(new MenuWrapper(menu));
			return menu.size() > 0;
		}, 10000);
		((RoboMenuItem) menu.getItem(0)).click();
		AppRun.waitFor(() -> IdsUtils.isMyFavSubject("41"), 10000);
		assertTrue(collected("forum_threads").contains("41"));
		((RoboMenuItem) menu.getItem(0)).click();
		AppRun.waitFor(() -> !IdsUtils.isMyFavSubject("41"), 10000);
		assertFalse(collected("forum_threads").contains("41"));
	}

	@Test
	public void myMessagesOpenEachKindsTargetAndAreClearedAll() throws Exception {
		MainActivity main = AppRun.logIn("editor");
		String[][] kinds = { { "sharedImg", "81" }, { "smartDevice", "31" }, { "campaign", "71" } };
		// The server data is changed under the store's lock. One type-1 message to user 1 is added
		// for each of three kinds, each carrying its target id under a property named after the
		// kind.
		synchronized (YiduJobsTest.store()) {
			for (String[] k : kinds) {
				JsonObject m = JsonParser.parseString("{\"to\":\"1\",\"type\":1,\"content\":\"" + k[0] + "\",\"createdOn\":\"20261101000000\"}").getAsJsonObject();
				m.addProperty(k[0], k[1]);
				YiduJobsTest.db().getAsJsonArray("messages").add(m);
			}
		}
		MyMessageActivity messages = openMine(main, 0);
		// Five rows means the three added here plus two already held for this user.
		ListView list = waitRows(messages.findViewById(android.R.id.content), R.id.message_list, 5);
		// Each row holds the message text, the activity class it should start, the extra holding
		// the target id, and that id.
		String[][] targets = { { "林间 评论了你的文章", "ArticleActivity", "articleId", "11" },
				{ "你的话题被设为精华", "SubjectDetailActivity", "subjectId", "42" },
				{ "sharedImg", "IssuePicDetailActivity", "imgId", "81" },
				{ "smartDevice", "ProductDetailActivity", "productId", "31" },
				{ "campaign", "CampaignDetailActivity", "campaignId", "71" } };
		for (String[] t : targets) {
			// message returns a data position, so the header count is added for performItemClick.
			shadowOf(list).performItemClick(list.getHeaderViewsCount() + message(list, t[0]));
			Intent started = shadowOf(messages).getNextStartedActivity();
			assertTrue(t[0] + " " + started, started.getComponent().getClassName().endsWith("." + t[1]));
			assertEquals(t[3], started.getStringExtra(t[2]));
		}
		// Clicking the top part of a message row opens the sender's page, user 2 for the comment
		// message.
		View sender = list.getAdapter().getView(list.getHeaderViewsCount() + message(list, "林间 评论了你的文章"), null, list);
		sender.findViewById(R.id.message_item_top).performClick();
		assertEquals("2", shadowOf(messages).getNextStartedActivity().getStringExtra("userId"));

		// The first menu item clears all messages once the dialog is confirmed. The list then
		// empties, the empty-state image shows, and the server's total is 0.
		RoboMenu menu = new RoboMenu(messages);
		messages.onCreateOptionsMenu(new MenuWrapper(menu));
		((RoboMenuItem) menu.getItem(0)).click();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(() -> rows(list) == 0 && messages.findViewById(R.id.message_no_list_img).getVisibility() == View.VISIBLE, 10000);
		assertEquals(0, ServerState.get("/v3/users/me/messages").get("total").getAsInt());
	}

	@Test
	public void myArticlesOpenWithDeleteAndTheListRefreshesAfterADelete() throws Exception {
		synchronized (YiduJobsTest.store()) {
			// Article 991, by user 1 with status 1, is added so my articles list shows three rows
			// before the delete.
			YiduJobsTest.db().getAsJsonArray("articles").add(JsonParser.parseString("{\"id\":\"991\",\"title\":\"待删\",\"user\":\"1\","
					+ "\"tags\":[\"9\"],\"apps\":[],\"status\":1,\"createdOn\":\"20261215000000\",\"p\":\"\"}"));
		}
		MainActivity main = AppRun.logIn("editor");
		MyArticlesActivity mine = openMine(main, 1);
		ListView list = waitRows(mine.findViewById(android.R.id.content), R.id.yidu_ptrlist, 3);
		shadowOf(list).performItemClick(list.getHeaderViewsCount());
		ArticleActivity article = AppRun.next(mine);
		// Opened from my articles, the article carries my_article, and its mark asks to delete.
		// Confirming finishes the article, and the list reloads to two rows headed by article 12,
		// matching the server's total of 2.
		assertTrue(article.getIntent().getBooleanExtra("my_article", false));
		assertEquals("991", article.getIntent().getStringExtra("articleId"));
		View mark = article.findViewById(R.id.appdetail_mark);
		AppRun.waitFor(() -> mark.hasOnClickListeners(), 10000);
		mark.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(() -> rows(list) == 2, 10000);
		assertTrue(article.isFinishing());
		assertEquals("12", id(list));
		assertEquals(2, ServerState.get("/v3/articles?user=1&status=1").get("total").getAsInt());
	}

	@Test
	public void myPictureSetListsMinesAndOpensThemInThePager() {
		MainActivity main = AppRun.logIn("editor");
		MyPicSetActivity mine = openMine(main, 2);
		ListView list = waitRows(mine.findViewById(android.R.id.content), R.id.yidu_ptrlist, 1);
		// The title tells my own set from another user's: my_picset here, her_picset in the next
		// test.
		assertEquals(mine.getString(R.string.my_picset), mine.getSupportActionBar().getTitle().toString());
		shadowOf(list).performItemClick(list.getHeaderViewsCount());
		Activity pics = AppRun.next(mine);
		assertTrue(pics instanceof IssuePicDetailActivity);
		assertEquals("1", pics.getIntent().getStringExtra("userId"));
		// The pager receives the whole picture list, and its first item is picture set 83.
		assertEquals("83", ((com.lanbenor.findapp.bean.prot30.IssuePicInfo) ((List<?>) pics.getIntent().getSerializableExtra("issuePicList")).get(0)).id);
	}

	@Test
	public void aUsersPictureSetOpensFromTheirPage() {
		AppRun.toMain();
		UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class, new Intent().putExtra("userId", "2")).setup().get();
		View set = center.findViewById(R.id.people_picset_layout);
		// The click repeats until the row starts an activity, so the test does not depend on when
		// the user's data arrives.
		AppRun.waitFor(() -> {
			set.performClick();
			return shadowOf(center).peekNextStartedActivity() != null;
		}, 10000);
		MyPicSetActivity theirs = AppRun.next(center);
		ListView list = waitRows(theirs.findViewById(android.R.id.content), R.id.yidu_ptrlist, 1);
		assertEquals(theirs.getString(R.string.her_picset), theirs.getSupportActionBar().getTitle().toString());
		assertEquals("81", id(list));
	}

	@Test
	public void myFavouritesTabsListEachKindAndRefreshAfterAnUncollect() throws Exception {
		MainActivity main = AppRun.logIn("lin");
		// Position 6 of the function list opens favourites. Each tab reloads the same list view,
		// showing one article, device 31 and topic 41.
		MyFavoriateActivity favs = openMine(main, 6);
		View root = favs.findViewById(android.R.id.content);
		ListView articles = waitRows(root, R.id.yidu_ptrlist, 1);
		favs.findViewById(R.id.favoriate_tabmiddle).performClick();
		// AppRun.run lets the tab switch proceed before the list is polled.
		AppRun.run(300);
		assertEquals("31", id(waitRows(root, R.id.yidu_ptrlist, 1)));
		favs.findViewById(R.id.favoriate_tabright).performClick();
		AppRun.run(300);
		assertEquals("41", id(waitRows(root, R.id.yidu_ptrlist, 1)));
		favs.findViewById(R.id.favoriate_tableft).performClick();
		AppRun.run(300);
		articles = waitRows(root, R.id.yidu_ptrlist, 1);
		assertEquals("12", id(articles));

		shadowOf(articles).performItemClick(articles.getHeaderViewsCount());
		ArticleActivity article = AppRun.next(favs);
		View mark = article.findViewById(R.id.appdetail_mark);
		AppRun.waitFor(() -> mark.hasOnClickListeners(), 10000);
		mark.performClick();
		// Uncollecting from the article screen makes the favourites list reload to zero rows,
		// which waitRows waits for.
		waitRows(root, R.id.yidu_ptrlist, 0);
		assertFalse(collected("articles").contains("12"));
	}

	// ---- helpers ----

	/** The right panel's row of my lists at position. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T openMine(MainActivity main, int position) {
		// Positions index the function list as the tests use it: 0 messages, 1 articles, 2 picture
		// sets, 6 favourites. The unchecked cast lets each caller name the activity type it
		// expects.
		main.slidingMenu.showSecondaryMenu();
		ListView functions = (ListView) main.findViewById(R.id.function_list);
		shadowOf(functions).performItemClick(position);
		return (T) AppRun.next(main);
	}

	private static int rows(ListView list) {
		// Counts data rows only: the adapter count less headers and footers, which a ListView with
		// headers also counts in its adapter.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static ListView waitRows(View root, int n) {
		// Shortcut for lists with the id yidu_ptrlist.
		return waitRows(root, R.id.yidu_ptrlist, n);
	}

	/** The pull-to-refresh list (listId) shown under root, once it holds n rows. */
	private static ListView waitRows(final View root, final int listId, final int n) {
		// A one-element holder lets the polling lambda store the list it found, so the error
		// message can report on it.
		final ListView[] list = new ListView[1];
		try {
			AppRun.waitFor(() -> {
				list[0] = ((PullToRefreshListView) root.findViewById(listId)).getRefreshableView();
				return list[0].getAdapter() != null && rows(list[0]) == n;
			}, 10000);
		} catch (AssertionError e) {
			// On timeout the message gives the expected count and either that no adapter was set
			// or how many rows were shown.
			throw new AssertionError(n + " rows expected, " + (list[0].getAdapter() == null ? "no adapter" : rows(list[0]) + " shown"));
		}
		return list[0];
	}

	/** The id of the list's first row. */
	private static String id(ListView list) {
		// Reads the public id field by reflection, so any bean type with such a field works; a
		// missing field becomes a RuntimeException.
		Object o = list.getAdapter().getItem(list.getHeaderViewsCount());
		try {
			return (String) o.getClass().getField("id").get(o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** The data position of the message whose text is content. */
	private static int message(ListView list, String content) {
		// Returns a data position, not counting headers; no match fails the test.
		for (int k = 0; k < rows(list); k++) {
			if (content.equals(((com.lanbenor.findapp.bean.prot30.MessageInfo) list.getAdapter().getItem(list.getHeaderViewsCount() + k)).content)) {
				return k;
			}
		}
		throw new AssertionError("no message " + content);
	}

	/** The ids of what I have collected of a kind (articles, devices, forum_threads), as the server stores them. */
	private static List<String> collected(String cat) {
		List<String> r = new ArrayList<String>();
		try {
			// Queries the current member's collections of the given kind with a limit of 100,
			// gathering each result's id.
			for (JsonElement e : ServerState.get("/v3/users/" + GlobalConstants.MemberId + "/" + cat + "/collections?limit=100").getAsJsonArray("results")) {
				r.add(e.getAsJsonObject().get("id").getAsString());
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return r;
	}
}
