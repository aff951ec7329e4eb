/*
 * Runs the subscription features end to end under Robolectric: the subscribed-content channel in
 * MainActivity, the manager screen with tag and author pages in a ViewPager, a tag's article list,
 * and a user's subscription pages. Helpers reach a pager page by selecting it and asking the
 * FragmentPagerAdapter for its fragment, read each row's name by item type, and read the member's
 * stored subscriptions from server state as id lists. Each test checks a change both in the drawn
 * lists and in the stored ids. Results between screens are passed by hand with receiveResult, so
 * screens that reload on a result can be checked.
 */
package com.lanbenor.findapp.view.subscribe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.lanbenor.findapp.ServerState.get;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.google.gson.JsonElement;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanbenor.findapp.AppRun;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.WithServer;
import com.lanbenor.findapp.bean.prot30.ArticleInfo;
import com.lanbenor.findapp.bean.prot30.TagInfo;
import com.lanbenor.findapp.bean.prot30.UserInfo;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.view.main.MainActivity;
import com.lanbenor.findapp.view.user.PeopleSubscribeActivity;
import com.lanbenor.findapp.view.user.UserCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The 订阅 channel, managing subscriptions, a user's subscriptions, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.App.class)
public class SubscribeJobsTest extends WithServer {

	/**
	 * A fresh member sees an empty channel; subscribing one of the manager's five tags stores its
	 * id, marks the row and fills the channel with one article, and unsubscribing undoes all
	 * three.
	 */
	@Test
	public void tagSubscribedFromTheChannelsManagerFillsTheChannelAndUnsubscribingEmptiesIt() throws Exception {
		MainActivity main = AppRun.toMain();
		final ListView feed = openChannel(main);
		// A fixed wait is used because polling for an empty list would pass before any load ran.
		AppRun.run(1000);
		assertEquals(0, names(feed).size());

		RoboMenu menu = new RoboMenu(main);
		fragment(main).onCreateOptionsMenu(new MenuWrapper(menu), main.getSupportMenuInflater());
		((RoboMenuItem) menu.findItem(ActionBarUtil.SubscribeMenuItemId)).click();
		SubscribeTagActivity manage = AppRun.next(main);
		final ListView tags = page(manage, 0);
		AppRun.waitFor(() -> names(tags).size() == 5, 10000);
		assertEquals(Arrays.asList("效率", "摄影", "游戏", "穿戴", "智能家居"), names(tags));

		tap(tags, "摄影", R.id.subscription_btn_add);
		AppRun.waitFor(() -> names(feed).size() == 1, 10000);
		assertEquals(Arrays.asList("3"), mine("tags"));
		assertEquals(View.VISIBLE, row(tags, "摄影").findViewById(R.id.subscription_btn_choosed).getVisibility());
		assertEquals(Arrays.asList("夜景拍照：手机也能出大片"), names(feed));

		tap(tags, "摄影", R.id.subscription_btn_choosed);
		AppRun.waitFor(() -> names(feed).isEmpty(), 10000);
		assertTrue(mine("tags").isEmpty());
		assertEquals(View.VISIBLE, row(tags, "摄影").findViewById(R.id.subscription_btn_add).getVisibility());
	}

	/**
	 * The manager is reached from the right panel's fourth row; on the author page a search
	 * narrows three authors to one, whose subscription is stored as user 2 and brings two articles
	 * into the channel.
	 */
	@Test
	public void authorSubscribedFromMySubscriptionsIsStoredAndItsArticlesReachTheChannel() throws Exception {
		MainActivity main = AppRun.toMain();
		main.slidingMenu.showSecondaryMenu();
		shadowOf((ListView) main.findViewById(R.id.function_list)).performItemClick(3);
		SubscribeTagActivity manage = AppRun.next(main);
		manage.findViewById(R.id.btnAuthor).performClick();
		final ListView authors = page(manage, 1);
		AppRun.waitFor(() -> names(authors).size() == 3, 10000);
		// A search sent while the list reloads takes the reload's place.
		ViewPager pager = (ViewPager) manage.findViewById(R.id.subscribe_viewpager);
		// For a page already added, instantiateItem returns the existing fragment, so this is the
		// fragment drawing the authors list.
		SubscribeUserFragment users = (SubscribeUserFragment) ((FragmentPagerAdapter) pager.getAdapter()).instantiateItem(pager, 1);
		EditText search = (EditText) users.getView().findViewById(R.id.subscription_textview);
		search.setText("林");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// changeSubscription starts a reload right after the search; idling the main looper runs
		// both so the search result must win.
		users.changeSubscription();
		shadowOf(Looper.getMainLooper()).idle();
		AppRun.waitFor(() -> names(authors).equals(Arrays.asList("林间")), 10000);
		// Asserting again after another 500 ms makes sure a late reload result did not replace the
		// search result.
		AppRun.run(500);
		assertEquals(Arrays.asList("林间"), names(authors));

		tap(authors, "林间", R.id.subscription_btn_add);
		AppRun.waitFor(() -> subscribed(authors, "林间"), 10000);
		assertEquals(Arrays.asList("2"), mine("users"));
		assertEquals(View.VISIBLE, row(authors, "林间").findViewById(R.id.subscription_btn_choosed).getVisibility());

		manage.finish();
		final ListView feed = openChannel(main);
		AppRun.waitFor(() -> names(feed).size() == 2, 10000);
		// Sorted because only the set of articles is checked, not their order.
		assertEquals(Arrays.asList("用旧手机搭一个家庭看护", "通勤路上的三款小游戏"), sorted(names(feed)));
	}

	/**
	 * Tapping a tag row opens its articles titled by the tag; the menu item turns from 订阅 to 取消订阅,
	 * tag 4 is stored, and once the result is handed back the manager reloads and marks the tag
	 * subscribed.
	 */
	@Test
	public void tagsArticlesOpenFromItsRowAndTheirMenuSubscribesIt() throws Exception {
		MainActivity main = AppRun.toMain();
		main.slidingMenu.showSecondaryMenu();
		shadowOf((ListView) main.findViewById(R.id.function_list)).performItemClick(3);
		SubscribeTagActivity manage = AppRun.next(main);
		final ListView tags = page(manage, 0);
		AppRun.waitFor(() -> names(tags).size() == 5, 10000);
		int pos = position(tags, "游戏");
		tags.performItemClick(tags.getAdapter().getView(pos, null, tags), pos, pos);
		final SubscribeDocListActivity docs = AppRun.next(manage);
		assertEquals("游戏", docs.getSupportActionBar().getTitle().toString());
		final ListView list = ((PullToRefreshListView) docs.findViewById(R.id.yidu_ptrlist)).getRefreshableView();
		AppRun.waitFor(() -> names(list).size() == 1, 10000);
		assertEquals("通勤路上的三款小游戏", names(list).get(0));

		RoboMenu menu = new RoboMenu(docs);
		docs.onCreateOptionsMenu(new MenuWrapper(menu));
		final RoboMenuItem item = (RoboMenuItem) menu.getItem(0);
		assertEquals("订阅", item.getTitle());
		item.click();
		AppRun.waitFor(() -> "取消订阅".equals(item.getTitle()), 10000);
		assertEquals(Arrays.asList("4"), mine("tags"));

		docs.finish();
		// Only the result code is passed back; the data is null.
		shadowOf(manage).receiveResult(docs.getIntent(), shadowOf(docs).getResultCode(), null);
		AppRun.waitFor(() -> names(tags).size() == 5 && subscribed(tags, "游戏"), 10000);
	}

	/**
	 * Opening the member's own article list and subscribing is refused by the server: the toast
	 * shows its message, the menu title stays, the result is not OK and nothing is stored.
	 */
	@Test
	public void aChangeTheServerRefusesIsToldAndNotTaken() {
		MainActivity main = AppRun.toMain();
		SubscribeDocListActivity docs = Robolectric.buildActivity(SubscribeDocListActivity.class, new Intent(main, SubscribeDocListActivity.class)
				.putExtra("userId", GlobalConstants.MemberId).putExtra("title", "我").putExtra("isSub", false)).setup().get();
		RoboMenu menu = new RoboMenu(docs);
		docs.onCreateOptionsMenu(new MenuWrapper(menu));
		((RoboMenuItem) menu.getItem(0)).click();
		AppRun.waitFor(() -> "不能订阅自己".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals("订阅", menu.getItem(0).getTitle());
		assertNotEquals(Activity.RESULT_OK, shadowOf(docs).getResultCode());
		assertTrue(mine("users").isEmpty());
	}

	@Test
	public void myAndAnotherUsersSubscriptionsShowTheirTagsAuthorsAndArticlesAndMineFollowTheirManager() throws Exception {
		// lin is user 2 and 效率 is tag 2: only a user may not subscribe to themself.
		MainActivity main = AppRun.logIn("lin");
		PeopleSubscribeActivity own = subscriptionsOf(main, GlobalConstants.MemberId);
		assertEquals("我的订阅", own.getSupportActionBar().getTitle().toString());
		assertEquals(2, ((ViewPager) own.findViewById(R.id.subscribe_viewpager)).getAdapter().getCount());
		// Both pages are loaded asynchronously, so loaded() waits for rows; the tags are sorted as
		// their order is not checked.
		assertEquals(Arrays.asList("摄影", "效率"), sorted(loaded(page(own, 0))));
		assertEquals(Arrays.asList("一度小编"), loaded(page(own, 1)));
		// Turned, the screen restores its pages, and they still follow their manager below.
		own = turned(own);
		RoboMenu menu = new RoboMenu(own);
		own.onCreateOptionsMenu(new MenuWrapper(menu));
		((RoboMenuItem) menu.getItem(0)).click();
		SubscribeTagActivity manage = AppRun.next(own);
		final ListView all = page(manage, 0);
		AppRun.waitFor(() -> names(all).size() == 5, 10000);
		tap(all, "效率", R.id.subscription_btn_choosed);
		AppRun.waitFor(() -> !subscribed(all, "效率"), 10000);
		manage.finish();
		// Handing the manager's result back makes the own-subscriptions tag page reload, now
		// without the tag removed above.
		shadowOf(own).receiveResult(manage.getIntent(), shadowOf(manage).getResultCode(), null);
		final ListView tags = page(own, 0);
		AppRun.waitFor(() -> names(tags).size() == 1, 10000);
		assertEquals(Arrays.asList("摄影"), names(tags));

		// Another user's page has three pages, articles first, then tags, then authors.
		PeopleSubscribeActivity momo = subscriptionsOf(main, "3");
		assertEquals("Ta的订阅", momo.getSupportActionBar().getTitle().toString());
		List<String> momosArticles = Arrays.asList("夜景拍照：手机也能出大片", "用旧手机搭一个家庭看护", "让待办清单真正好用的五个习惯", "通勤路上的三款小游戏");
		ListView articles = ((PullToRefreshListView) fragmentView(momo, 0).findViewById(R.id.yidu_ptrlist)).getRefreshableView();
		assertEquals(momosArticles, sorted(loaded(articles)));
		assertEquals(Arrays.asList("游戏"), loaded(page(momo, 1)));
		assertEquals(Arrays.asList("一度小编", "林间"), sorted(loaded(page(momo, 2))));
		// Turned, the restored pages still show that user's subscriptions.
		momo = turned(momo);
		assertEquals(Arrays.asList("游戏"), loaded(page(momo, 1)));
		assertEquals(Arrays.asList("一度小编", "林间"), sorted(loaded(page(momo, 2))));
		articles = ((PullToRefreshListView) fragmentView(momo, 0).findViewById(R.id.yidu_ptrlist)).getRefreshableView();
		assertEquals(momosArticles, sorted(loaded(articles)));
	}

	/** The same screen rebuilt as a turn of the phone does, its pages restored from its state. */
	private static PeopleSubscribeActivity turned(PeopleSubscribeActivity shown) {
		// A second instance is built from the same intent and run for 200 ms, then recreate saves
		// and restores it into a new instance; only that restored instance is returned.
		ActivityController<PeopleSubscribeActivity> screen = Robolectric.buildActivity(PeopleSubscribeActivity.class, shown.getIntent()).setup();
		AppRun.run(200);
		return screen.recreate().get();
	}

	/** The user's page as the app opens it, then its 订阅 row. */
	private static PeopleSubscribeActivity subscriptionsOf(MainActivity main, String userId) {
		UserCenterActivity.start(main, userId);
		final UserCenterActivity page = AppRun.next(main);
		// The user page loads asynchronously; the two-second run lets it finish before its
		// subscribe row is clicked.
		AppRun.run(2000);
		page.findViewById(R.id.people_subscribe_layout).performClick();
		return AppRun.next(page);
	}

	/** Opens the 订阅 channel from the left menu. */
	private static ListView openChannel(MainActivity main) {
		main.slidingMenu.toggle();
		// The shadow clicks the row at position 1 directly, so no row view needs to exist.
		shadowOf((ListView) main.findViewById(R.id.channel_list)).performItemClick(1);
		AppRun.run(200);
		return ((PullToRefreshListView) fragment(main).getView().findViewById(R.id.yidu_ptrlist)).getRefreshableView();
	}

	/**
	 * Returns null unless a fragment was added under this class's name as tag, as opening the
	 * channel does.
	 */
	private static SubscribeFragment fragment(MainActivity main) {
		return (SubscribeFragment) main.getSupportFragmentManager().findFragmentByTag(SubscribeFragment.class.getName());
	}

	private static View fragmentView(Activity a, int page) {
		ViewPager pager = (ViewPager) a.findViewById(R.id.subscribe_viewpager);
		FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
		// Selecting the page makes the pager create and attach its fragment; instantiateItem then
		// returns that same fragment, whose view is set once it has been created.
		pager.setCurrentItem(page);
		AppRun.run(200);
		return ((android.support.v4.app.Fragment) adapter.instantiateItem(pager, page)).getView();
	}

	/** The list of a tag or author page of a pager. */
	private static ListView page(Activity a, int page) {
		return ((PullToRefreshListView) fragmentView(a, page).findViewById(R.id.subscription_list)).getRefreshableView();
	}

	private static List<String> loaded(final ListView list) {
		// Waits for the first rows, then runs 500 ms more so a following load settles; it cannot
		// be used where an empty list is expected, as it would time out.
		AppRun.waitFor(() -> !names(list).isEmpty(), 10000);
		AppRun.run(500);
		return names(list);
	}

	/** What each row shows as its name: a tag's name, an author's nickname, an article's title. */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		// Items of other types, such as header rows, are skipped, so the result holds only named
		// rows.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof TagInfo) {
				names.add(((TagInfo) o).name);
			} else if (o instanceof UserInfo) {
				names.add(((UserInfo) o).nickName);
			} else if (o instanceof ArticleInfo) {
				names.add(((ArticleInfo) o).title);
			}
		}
		return names;
	}

	private static List<String> sorted(List<String> names) {
		// A null comparator sorts by natural String order; the list is sorted in place and the
		// same list returned.
		names.sort(null);
		return names;
	}

	private static int position(ListView list, String name) {
		List<String> names = names(list);
		assertTrue(name + " in " + names, names.contains(name));
		// The name's index among named rows plus the header count gives the adapter position,
		// which holds while named rows follow the headers with nothing between.
		return names.indexOf(name) + list.getHeaderViewsCount();
	}

	/** Whether the row's tag or author is marked subscribed. */
	private static boolean subscribed(ListView list, String name) {
		Object o = list.getAdapter().getItem(position(list, name));
		// Any item that is not a TagInfo is cast to UserInfo, so this serves only tag and author
		// lists.
		return o instanceof TagInfo ? ((TagInfo) o).hasSub : ((UserInfo) o).hasSub;
	}

	/** The row as the list shows it. */
	private static View row(ListView list, String name) {
		return list.getAdapter().getView(position(list, name), null, list);
	}

	/** Taps a button of a row. */
	private static void tap(ListView list, String name, int button) {
		row(list, name).findViewById(button).performClick();
	}

	/** My subscribed tags or users as the server stores them: their ids. */
	private static List<String> mine(String what) {
		try {
			List<String> ids = new ArrayList<String>();
			// The member's subscriptions are read under the me path and reduced to the ids in its
			// results array.
			for (JsonElement e : get("/v3/users/me/subscribes/" + what).getAsJsonArray("results")) {
				ids.add(e.getAsJsonObject().get("id").getAsString());
			}
			return ids;
		} catch (Exception e) {
			// Any failure from the state read is rethrown unchecked, so callers such as
			// assertEquals arguments need not handle it.
			throw new RuntimeException(e);
		}
	}
}
