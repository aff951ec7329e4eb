/*
 * Exercises the main screen through Robolectric. It covers channel switching in the left menu, the
 * action bar, the right panel before and after logging in, and the one-time tip. It also covers
 * the More screen's download count, push switch, version check and about link, screens started by
 * an incoming SMS, analytics log lines and feedback. Each test starts from AppRun.toMain, acts on
 * views, and checks the started intents, toasts, dialogs, Robolectric log items or server records
 * read through ServerData. Tests needing a second app start call AppRun.restart and then
 * relaunchMain.
 */
package com.lanbenor.findapp.view.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanbenor.findapp.AppRun;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.WithServer;
import com.lanbenor.findapp.bean.prot30.AndroidApps;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.view.about.AboutActivity;
import com.lanbenor.findapp.view.about.FeedbackActivity;
import com.lanbenor.findapp.view.about.MoreActivity;
import com.lanbenor.findapp.view.appstore.DownloadActivity;
import com.lanbenor.findapp.view.issue.IssuePicActivity;
import com.lanbenor.findapp.view.issue.WriteArticleActivity;
import com.lanbenor.findapp.view.appstore.DownloadManager;
import com.lanbenor.findapp.view.login.LoginActivity;
import com.lanbenor.findapp.view.login.RegisterActivity;
import com.lanbenor.findapp.view.search.SearchArticleActivity;
import com.lanbenor.findapp.view.search.SearchProductActivity;
import com.lanbenor.findapp.view.subscribe.SubscribeTagActivity;
import com.lanbenor.findapp.view.user.MyArticlesActivity;
import com.lanbenor.findapp.view.user.MyCampaignsActivity;
import com.lanbenor.findapp.view.user.MyFavoriateActivity;
import com.lanbenor.findapp.view.user.MyMessageActivity;
import com.lanbenor.findapp.view.user.MyPicSetActivity;
import com.lanbenor.findapp.view.user.MySubjectActivity;
import com.lanbenor.findapp.view.user.UserCenterActivity;
import com.lanbenor.findapp.view.user.UserInfoActivity;
import com.lanbenor.findapp.view.yidu.ADActivity;
import com.lanbenor.findapp.view.yidu.ArticleActivity;
import com.zijunlin.Zxing.Demo.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The main screen and settings, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.App.class)
public class MainJobsTest extends WithServer {

	/**
	 * Asserts that the left menu lists exactly five channels.
	 */
	@Test
	public void leftMenuSwitchesTheFiveChannelsAndEachChannelKeepsItsSearch() {
		MainActivity main = AppRun.toMain();
		ListView channels = (ListView) main.findViewById(R.id.channel_list);
		assertEquals(5, channels.getCount());
		// The loop chooses channels from last to first, opening the left menu each time. contentX
		// above 0 proves the menu slid open, and 0 proves that choosing a channel closed it.
		for (int i = 4; i >= 0; i--) {
			main.slidingMenu.toggle();
			AppRun.run(1000);
			assertTrue(contentX(main) > 0);
			channels.performItemClick(channels.getChildAt(i), i, i);
			AppRun.run(1000);
			assertEquals(0, contentX(main));
			assertEquals(MainActivity.channels[i].name, main.getSupportActionBar().getTitle());
			// Each channel's fragment is tagged with its class name. Only the chosen one may be
			// present and visible; the message names the channel that broke the rule.
			for (int j = 0; j < 5; j++) {
				Fragment f = main.getSupportFragmentManager().findFragmentByTag(MainActivity.channels[j].clazz.getName());
				assertEquals(MainActivity.channels[j].name, i == j, f != null && f.isVisible());
			}
			// For the third channel the search button starts the product search, unlike the
			// article search checked in the next test.
			if (i == 2) {
				main.findViewById(ActionBarUtil.SearchMenuItemId).performClick();
				assertEquals(SearchProductActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
			}
		}
	}

	@Test
	public void actionBarWritesOnlyForAMemberSearchesArticlesAndOpensTheRightPanel() {
		MainActivity main = AppRun.toMain();
		// A guest who taps write is sent to registration rather than the writer.
		main.findViewById(ActionBarUtil.ArticleMenuItemId).performClick();
		assertTrue(AppRun.next(main) instanceof RegisterActivity);
		main.findViewById(ActionBarUtil.SearchMenuItemId).performClick();
		assertTrue(AppRun.next(main) instanceof SearchArticleActivity);

		// Home toggles the left menu: the first press opens it (channel list shown, content
		// shifted right) and the second closes it.
		shadowOf(main).clickMenuItem(android.R.id.home);
		AppRun.run(1000);
		assertTrue(main.findViewById(R.id.channel_list).isShown());
		assertTrue(contentX(main) > 0);
		shadowOf(main).clickMenuItem(android.R.id.home);
		AppRun.run(1000);
		assertEquals(0, contentX(main));

		View panel = main.findViewById(R.id.function_list);
		assertFalse(panel.isShown());
		// The refresh-item button opens the right panel, and the content then shifts left, so
		// contentX turns negative.
		main.mRefreshActionItem.findViewById(R.id.refresh_button).performClick();
		AppRun.run(1000);
		assertTrue(panel.isShown());
		assertTrue(contentX(main) < 0);
	}

	/**
	 * Guest checks assert the expected card text; then a member logs in and the checks repeat.
	 */
	@Test
	public void rightPanelShowsTheMembersCardAndSevenCountsAndOpensEachRowAndButton() {
		final MainActivity main = AppRun.toMain();
		main.slidingMenu.showSecondaryMenu();
		AppRun.run(1000);
		// A guest's card shows 游客 followed by GlobalConstants.MemberId.
		assertEquals("游客" + GlobalConstants.MemberId, text(main, R.id.function_user_name));
		assertEquals("点击头像注册或登录", text(main, R.id.function_user_sign));
		int[] memberOnly = { R.id.function_setup, R.id.function_home, R.id.function_issuepic_button, R.id.function_writearticle_button };
		// Each of the four member-only controls must start RegisterActivity while no one is logged
		// in.
		for (int id : memberOnly) {
			main.findViewById(id).performClick();
			assertEquals(RegisterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		main.findViewById(R.id.function_top).performClick();
		RegisterActivity register = AppRun.next(main);
		register.findViewById(R.id.register_login).performClick();
		final LoginActivity login = AppRun.next(register);
		((EditText) login.findViewById(R.id.login_userId)).setText("lin");
		((EditText) login.findViewById(R.id.login_password)).setText("123456");
		login.findViewById(R.id.logininto_login).performClick();
		// The first wait is for the login screen to close. The second waits for the panel to pick
		// up the member's name, which can come later.
		AppRun.waitFor(new AppRun.Condition() {
			public boolean met() {
				return login.isFinishing();
			}
		}, 10000);

		AppRun.waitFor(new AppRun.Condition() {
			public boolean met() {
				return "林间".equals(text(main, R.id.function_user_name));
			}
		}, 10000);
		// A short extra run gives the signature line time to follow the name.
		AppRun.run(500);
		assertEquals("喜欢拍照和跑步", text(main, R.id.function_user_sign));
		// msgs, articles, imgs, subs, forumThreads, campaigns, collections of lin in the seed
		String[] counts = { "2", "2", "1", "3", "1", "1", "3" };
		ListView rows = (ListView) main.findViewById(R.id.function_list);
		assertEquals(7, rows.getCount());
		for (int i = 0; i < 7; i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			assertEquals("row " + i, counts[i], ((TextView) row.findViewById(R.id.function_item_count)).getText().toString());
		}
		// The two lists line up by index. screens 0 to 6 pair with panel rows 0 to 6, and screens
		// 7 to 12 with buttons[i - 7]; for example, i = 9 taps function_issuepic_button and
		// expects IssuePicActivity.
		Class<?>[] screens = { MyMessageActivity.class, MyArticlesActivity.class, MyPicSetActivity.class, SubscribeTagActivity.class,
				MySubjectActivity.class, MyCampaignsActivity.class, MyFavoriateActivity.class, UserCenterActivity.class,
				UserInfoActivity.class, IssuePicActivity.class, WriteArticleActivity.class, ADActivity.class, CaptureActivity.class };
		int[] buttons = { R.id.function_top, R.id.function_setup, R.id.function_issuepic_button, R.id.function_writearticle_button,
				R.id.people_up, R.id.function_qrcode };
		for (int i = 0; i < screens.length; i++) {
			if (i < 7) {
				rows.performItemClick(null, i, i);
			} else {
				main.findViewById(buttons[i - 7]).performClick();
			}
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void firstUseTipShowsOnceAndNeverAgain() {
		MainActivity main = AppRun.toMain();
		ImageView settings = (ImageView) main.mRefreshActionItem.findViewById(R.id.refresh_button);
		// Before the tip is dismissed, the panel button uses the highlighted drawable (the _h
		// resource). A tap on the button swaps it back to the plain one.
		assertEquals(R.drawable.main_actionbar_apptopic_h, shadowOf(settings.getDrawable()).getCreatedFromResId());
		View tip = main.findViewById(R.id.function_highlight_tip);
		assertEquals(View.VISIBLE, tip.getVisibility());
		tip.performClick();
		assertEquals(View.GONE, tip.getVisibility());
		settings.performClick();
		assertEquals(R.drawable.main_actionbar_apptopic, shadowOf(settings.getDrawable()).getCreatedFromResId());

		// After a restart the tip must not come back. assertNotEquals accepts either GONE or
		// INVISIBLE.
		AppRun.restart();
		main = relaunchMain();
		assertNotEquals(View.VISIBLE, main.findViewById(R.id.function_highlight_tip).getVisibility());
	}

	@Test
	public void moreScreenCountsUnfinishedDownloadsRatesAndShowsTheVersion() {
		MainActivity main = AppRun.toMain();
		// A download stopped before completing counts as unfinished, so the More screen's download
		// row shows 1.
		AndroidApps app = AppRun.startDownload("101", "记事本Plus", "com.example.notes");
		DownloadManager.getInstance().stopDownload(app);
		MoreActivity more = openMore(main);

		assertEquals("1", text(more, R.id.more_item_2_txt));
		assertEquals("新", text(more, R.id.more_item_5_img));
		assertEquals(View.VISIBLE, more.findViewById(R.id.more_item_5_img).getVisibility());
		assertEquals("v3.0.0", text(more, R.id.more_item_7_txt));
		more.findViewById(R.id.more_item_2).performClick();
		assertEquals(DownloadActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
		more.findViewById(R.id.more_item_6).performClick();
		Intent rate = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(Uri.parse("market://details?id=com.lanbenor.findapp"), rate.getData());
	}

	@Test
	public void pushRegistrationFollowsTheStoredSwitchAtStartAndWhenItChanges() {
		MainActivity main = AppRun.toMain();
		// pushLog keeps only lines containing "registerPush ", which also matches "unregisterPush
		// ". A plain contains check therefore tells only that some push call happened.
		assertTrue(pushLog().contains("registerPush"));
		MoreActivity more = openMore(main);
		assertEquals("已打开", text(more, R.id.more_item_1_state));

		// The log is cleared before each step, so each check sees only that step's lines.
		ShadowLog.clear();
		more.findViewById(R.id.more_item_1).performClick();
		assertEquals("已关闭", text(more, R.id.more_item_1_state));
		assertTrue(pushLog(), pushLog().contains("unregisterPush"));

		ShadowLog.clear();
		AppRun.restart();
		// Because of the shared substring, this assertFalse rules out both registering and
		// unregistering at the restart while push is off.
		assertFalse(pushLog(), pushLog().contains("registerPush"));

		more = openMore(relaunchMain());
		assertEquals("已关闭", text(more, R.id.more_item_1_state));
		ShadowLog.clear();
		more.findViewById(R.id.more_item_1).performClick();
		assertEquals("已打开", text(more, R.id.more_item_1_state));
		// startsWith tells a register line from an unregister line, so the first push call after
		// turning push on must be a register.
		assertTrue(pushLog(), pushLog().startsWith("registerPush"));
	}

	@Test
	public void newerVersionOffersItsNotesAndDownloadsTheApk() {
		MainActivity main = AppRun.toMain();
		// The success toast quotes the app's label together with the offered version.
		final String done = "'" + main.getApplicationInfo().loadLabel(main.getPackageManager()) + " v3.0.1'下载成功！";
		AlertDialog dialog = offer();
		assertEquals("发现新版本 v3.0.1", shadowOf(dialog).getTitle().toString());
		assertEquals("1. 话题支持插入图片\n2. 下载管理更稳定\n3. 修复若干问题", shadowOf(dialog).getMessage().toString());
		// The positive button starts the APK download, and the test waits for the success toast.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(new AppRun.Condition() {
			public boolean met() {
				return ShadowToast.showedToast(done);
			}
		}, 10000);
	}

	@Test
	public void ignoredVersionIsNotOfferedAtStartButACheckFromMoreOffersItAnEqualOneIsCurrentAndAnIncompleteOneAnError() {
		AppRun.toMain();
		AlertDialog offered = offer();
		// The neutral button marks this version as ignored.
		offered.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

		AppRun.restart();
		MainActivity main = relaunchMain();
		AppRun.run(2000);
		// After the restart no new dialog appears within 2 s: the latest dialog is still the one
		// dismissed before.
		assertSame(offered, ShadowDialog.getLatestDialog());

		MoreActivity more = openMore(main);
		// A manual check from More offers the ignored version anyway.
		more.findViewById(R.id.more_item_5).performClick();
		assertEquals("发现新版本 v3.0.1", shadowOf(offer()).getTitle().toString());
		ShadowDialog.getLatestDialog().dismiss();

		JsonObject same = new JsonObject();
		same.addProperty("versionCode", 300);
		same.addProperty("versionName", "v3.0.0");
		same.addProperty("apkUrl", "apk/findapp.apk");
		// The upgrade record is swapped for one whose versionCode 300 and name v3.0.0 equal the
		// running app, so the check reports the app as up to date.
		JsonObject newer = ServerData.put("upgrade", same);
		try {
			more.findViewById(R.id.more_item_5).performClick();
			AppRun.waitFor(new AppRun.Condition() {
				public boolean met() {
					return "已经是最新版本".equals(ShadowToast.getTextOfLatestToast());
				}
			}, 10000);

			// Gson's JsonObject.add keeps the object itself, so removing apkUrl from same changes
			// the record the server now holds. The check then reports an error.
			same.remove("apkUrl");
			more.findViewById(R.id.more_item_5).performClick();
			AppRun.waitFor(new AppRun.Condition() {
				public boolean met() {
					return "获取信息有误".equals(ShadowToast.getTextOfLatestToast());
				}
			}, 10000);
		} finally {
			// The finally block restores the replaced record even when a wait times out.
			ServerData.put("upgrade", newer);
		}
	}

	@Test
	public void smsWithANumericBodyOpensThatArticleAndAnyOtherOpensMain() throws Exception {
		AppRun.toMain();
		// A body of digits only opens that article. The intent carries articleId "12" and
		// push_type 1.
		ArrayList<Intent> started = receiveSms("12");
		assertEquals(1, started.size());
		assertEquals(ArticleActivity.class.getName(), started.get(0).getComponent().getClassName());
		assertEquals("12", started.get(0).getStringExtra("articleId"));
		assertEquals(1, started.get(0).getIntExtra("push_type", 0));

		// A body that is not all digits, even one containing digits, opens Main instead.
		started = receiveSms("hello 12");
		assertEquals(1, started.size());
		assertEquals(MainActivity.class.getName(), started.get(0).getComponent().getClassName());
	}

	@Test
	public void analyticsStartWithTheApp() {
		openMore(AppRun.toMain());
		List<ShadowLog.LogItem> sessions = ShadowLog.getLogsForTag("MobclickAgent");
		// The last MobclickAgent line must be the resume of the screen just opened.
		assertEquals("resume " + MoreActivity.class.getName(), sessions.get(sessions.size() - 1).msg);
		// The test waits for a successful /clientdata line under the UMSAgent tag.
		AppRun.waitFor(() -> ShadowLog.getLogsForTag("UMSAgent").stream().anyMatch(l -> l.msg.equals("/clientdata 200")), 10000);
	}

	@Test
	public void feedbackIsStoredOnTheServerAndAnEmptyOneRefused() {
		MainActivity main = AppRun.toMain();
		main.slidingMenu.showSecondaryMenu();
		main.findViewById(R.id.function_feedback).performClick();
		final FeedbackActivity feedback = AppRun.next(main);
		clickAction(feedback, "提交");
		// An empty submission is refused, so idling the main looper suffices and no server wait is
		// needed. The feedback table must stay empty.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请输入反馈内容！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ServerData.table("feedback").size());

		((EditText) feedback.findViewById(R.id.feedback_edit)).setText("搜索能不能按应用名找？");
		clickAction(feedback, "提交");
		AppRun.waitFor(new AppRun.Condition() {
			public boolean met() {
				return feedback.isFinishing();
			}
		}, 10000);
		assertEquals("感谢您的反馈！", ShadowToast.getTextOfLatestToast());
		// The stored record holds the typed content and the current member id.
		JsonObject stored = ServerData.table("feedback").get(0).getAsJsonObject();
		assertEquals("搜索能不能按应用名找？", stored.get("content").getAsString());
		assertEquals(GlobalConstants.MemberId, stored.get("user").getAsString());
	}

	@Test
	public void aboutOpensFromMore() {
		MoreActivity more = openMore(AppRun.toMain());
		more.findViewById(R.id.more_item_7).performClick();
		assertTrue(AppRun.next(more) instanceof AboutActivity);
	}

	/** Waits for the update dialog. */
	private static AlertDialog offer() {
		// The condition needs a dialog that is also showing, so one left over and dismissed
		// earlier does not satisfy it.
		AppRun.waitFor(new AppRun.Condition() {
			public boolean met() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		}, 10000);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** A later start of the app: the cover, the start-up ad when a cover picture is stored, then Main. */
	private static MainActivity relaunchMain() {
		// Two next steps from the launched screen are always taken. A third is taken only if the
		// screen reached is not Main, which covers starts both with and without the ad screen.
		Activity next = AppRun.next(AppRun.next(AppRun.launch()));
		return (MainActivity) (next instanceof MainActivity ? next : AppRun.next(next));
	}

	/** The right panel's 更多. */
	private static MoreActivity openMore(MainActivity main) {
		main.slidingMenu.showSecondaryMenu();
		main.findViewById(R.id.function_more).performClick();
		return AppRun.next(main);
	}

	/** Where the channel's content sits on screen: right of 0 with the left menu open, left of it with the right one. */
	private static int contentX(MainActivity main) {
		int[] at = new int[2];
		// getLocationOnScreen fills x then y; only x is returned, positive while the left menu is
		// open and negative while the right panel is open.
		main.findViewById(R.id.mainlist_layout).getLocationOnScreen(at);
		return at[0];
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The action-bar item with that title, tapped. */
	private static void clickAction(Activity activity, String title) {
		ArrayList<View> found = new ArrayList<View>();
		// Matching text or content description finds action items shown as icons as well as titled
		// ones. The first match is clicked, and none found fails with an index error.
		activity.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
	}

	/** What the push stand-in logged, joined. */
	private static String pushLog() {
		StringBuilder sb = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// The trailing space in the filter also admits "unregisterPush " lines; each kept line
			// ends with a newline.
			if (item.msg != null && item.msg.contains("registerPush ")) {
				sb.append(item.msg).append('\n');
			}
		}
		return sb.toString();
	}

	/** An SMS-DELIVER with that body broadcast as the radio would; returns the screens it started. */
	private static ArrayList<Intent> receiveSms(String body) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		String from = "10086";
		// The first bytes are written as they stand, with the sender's digit count placed third.
		pdu.write(new byte[] { 0x00, 0x04, (byte) from.length(), (byte) 0x81 });
		// The sender's digits are packed two per byte, the second digit in the high nibble, with
		// 0xF filling a missing last digit. For example, "10086" gives 0x01, 0x80, 0xF6.
		for (int i = 0; i < from.length(); i += 2) {
			int hi = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
			pdu.write(hi << 4 | (from.charAt(i) - '0'));
		}
		// The last byte of this group is the body's character count, cast to a byte.
		pdu.write(new byte[] { 0x00, 0x00, 0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00, (byte) body.length() });
		// Each character contributes 7 bits, appended above those already in acc, and whole bytes
		// are written low first. For example, "12" gives acc 0x31 at 7 bits, then 0x1931 at 14
		// bits, writes 0x31, and keeps 0x19 at 6 bits.
		int acc = 0, bits = 0;
		for (char c : body.toCharArray()) {
			// Characters are assumed to fit in 7 bits; a wider char would overlap the next
			// character's bits.
			acc |= c << bits;
			bits += 7;
			while (bits >= 8) {
				pdu.write(acc & 0xff);
				acc >>>= 8;
				bits -= 8;
			}
		}
		// Leftover bits form a last partial byte, 0x19 in the "12" example.
		if (bits > 0) {
			pdu.write(acc);
		}
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { pdu.toByteArray() });
		RuntimeEnvironment.getApplication().sendBroadcast(sms);
		// Idling the main looper lets the receiver run and start its screens before they are
		// collected.
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<Intent> started = new ArrayList<Intent>();
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			// Each intent is inserted at the front, so the list ends in the reverse of the order
			// getNextStartedActivity hands them out.
			started.add(0, next);
		}
		return started;
	}
}
