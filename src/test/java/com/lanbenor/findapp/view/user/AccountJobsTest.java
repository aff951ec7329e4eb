/*
 * Robolectric tests that drive the account and profile screens through their views, then check
 * both what the screen shows and what the server holds, read back with ServerState.get. Each test
 * starts from MainActivity through AppRun, reaches later screens with AppRun.next, and waits on
 * asynchronous loads with AppRun.waitFor and a ten-second limit. The private helpers fill and tap
 * views and read their text. Others poll until a view shows a given text, read the account saved
 * in shared preferences under v3_Register, or read one field of the current member from the
 * server. Only the camera test registers MediaStand as the media-store provider.
 */
package com.lanbenor.findapp.view.user;

import static com.lanbenor.findapp.ServerState.get;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanbenor.findapp.AppRun;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.WithServer;
import com.lanbenor.findapp.bean.prot30.RegisterResult;
import com.lanbenor.findapp.bean.prot30.UserInfo;
import com.lanbenor.findapp.view.yidu.ADActivity;
import com.lanbenor.findapp.view.login.LoginActivity;
import com.lanbenor.findapp.view.login.RegisterActivity;
import com.lanbenor.findapp.view.main.MainActivity;
import com.lanbenor.framework.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Accounts, my profile, user pages, score and fans, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.App.class)
public class AccountJobsTest extends WithServer {

	@Test
	public void registerFromTheLogInFirstPromptStoresTheAccountAndThePanelShowsIt() throws Exception {
		MainActivity main = AppRun.toMain();
		main.slidingMenu.showSecondaryMenu();
		// Clicking the panel's top area starts RegisterActivity, which AppRun.next returns as the
		// running screen.
		main.findViewById(R.id.function_top).performClick();
		RegisterActivity register = AppRun.next(main);

		// An empty account name is refused before the account is stored: the toast appears and the
		// screen stays open.
		fill(register, R.id.register_name, "");
		fill(register, R.id.register_nick, "小雨");
		fill(register, R.id.register_password, "abc123");
		tap(register, R.id.register_button);
		assertEquals("请输入账户名", ShadowToast.getTextOfLatestToast());
		assertFalse(register.isFinishing());

		// With a name filled in, the register request runs. The screen finishing marks success.
		// The saved account must then be a real one, match the current MemberId, and exist on the
		// server under the typed name.
		fill(register, R.id.register_name, "xiaoyu");
		tap(register, R.id.register_button);
		AppRun.waitFor(() -> register.isFinishing(), 10000);
		RegisterResult stored = storedAccount();
		assertFalse(stored.isDefaultUser);
		assertEquals(stored.id, GlobalConstants.MemberId);
		JsonObject user = get("/v3/users/" + stored.id);
		assertEquals("xiaoyu", user.get("name").getAsString());
		// The panel's name view shows the nickname, not the account name, once the main screen
		// reloads the user.
		waitForText(main, R.id.function_user_name, "小雨");
	}

	@Test
	public void registeringATakenNameShowsTheServersMessage() {
		MainActivity main = AppRun.toMain();
		main.slidingMenu.showSecondaryMenu();
		main.findViewById(R.id.function_top).performClick();
		RegisterActivity register = AppRun.next(main);
		fill(register, R.id.register_name, "lin");
		fill(register, R.id.register_nick, "另一个林");
		fill(register, R.id.register_password, "abc123");
		tap(register, R.id.register_button);
		// The name lin is refused by the server, whose message becomes the toast; the stored
		// account stays the default one.
		AppRun.waitFor(() -> "用户名已被注册".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertFalse(register.isFinishing());
		assertTrue(storedAccount().isDefaultUser);
	}

	@Test
	public void logInWithPasswordShowsTheServersMessageForAWrongOne() throws Exception {
		MainActivity main = AppRun.toMain();
		main.slidingMenu.showSecondaryMenu();
		main.findViewById(R.id.function_top).performClick();
		RegisterActivity register = AppRun.next(main);
		register.findViewById(R.id.register_login).performClick();
		LoginActivity login = AppRun.next(register);

		// A wrong password comes first: the server's error toast appears and the login screen
		// stays. The right password then finishes it with RESULT_SUCCESS and stores member 2.
		fill(login, R.id.login_userId, "lin");
		fill(login, R.id.login_password, "654321");
		tap(login, R.id.logininto_login);
		AppRun.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertFalse(login.isFinishing());

		fill(login, R.id.login_password, "123456");
		tap(login, R.id.logininto_login);
		AppRun.waitFor(() -> login.isFinishing(), 10000);
		assertEquals(LoginActivity.RESULT_SUCCESS, shadowOf(login).getResultCode());
		assertEquals("2", storedAccount().id);
		// The expected nickname is read from the server rather than written here, so the check
		// follows whatever the server holds for user 2.
		waitForText(main, R.id.function_user_name, get("/v3/users/2").get("nickName").getAsString());
	}

	@Test
	public void qqAndWeiboSignInFromSwitchAccountReachTheLoginWithTheirUid() throws Exception {
		MainActivity main = AppRun.logIn("lin");
		// The two arrays pair by index, each sign-in button with the uid expected as the new
		// user's nickname. Masking with Integer.MAX_VALUE clears the sign bit of the String hash,
		// so each uid is a non-negative decimal number.
		int[] buttons = { R.id.login_qq, R.id.login_weibo };
		String[] uids = { String.valueOf("QZONE".hashCode() & Integer.MAX_VALUE), String.valueOf("SINA".hashCode() & Integer.MAX_VALUE) };
		for (int i = 0; i < 2; i++) {
			// This is the member before the sign-in, kept to prove that the sign-in switched to a
			// different member.
			final String before = GlobalConstants.MemberId;
			UserInfoActivity info = openMyInfo(main);
			info.findViewById(R.id.userinfo_switch).performClick();
			// peekNextStartedActivity leaves the intent queued so AppRun.next can still open it.
			// The intent is kept to hand the login's result back to the profile screen.
			Intent request = shadowOf(info).peekNextStartedActivity();
			final LoginActivity login = AppRun.next(info);
			login.findViewById(buttons[i]).performClick();
			AppRun.waitFor(() -> login.isFinishing(), 10000);
			assertNotEquals(before, GlobalConstants.MemberId);
			assertFalse(storedAccount().isDefaultUser);
			assertEquals(uids[i], get("/v3/users/" + GlobalConstants.MemberId).get("nickName").getAsString());

			// Delivering the login's result code to the profile screen makes it finish, so each
			// round opens a fresh profile screen from main.
			shadowOf(info).receiveResult(request, shadowOf(login).getResultCode(), null);
			assertTrue(info.isFinishing());
		}
	}

	@Test
	public void logOutPutsAFreshDefaultUserInAndReopensMain() throws Exception {
		MainActivity main = AppRun.logIn("lin");
		UserInfoActivity info = openMyInfo(main);
		// Logging out reopens MainActivity with the exit_login extra and FLAG_ACTIVITY_CLEAR_TOP.
		// It also replaces the account with a new default user whose server record has type 1.
		info.findViewById(R.id.userinfo_logout_button).performClick();
		MainActivity reopened = AppRun.next(info);
		assertTrue(reopened.getIntent().getBooleanExtra("exit_login", false));
		assertTrue((reopened.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		RegisterResult stored = storedAccount();
		assertTrue(stored.isDefaultUser);
		assertNotEquals("2", stored.id);
		assertEquals(stored.id, GlobalConstants.MemberId);
		assertEquals(1, get("/v3/users/" + stored.id).get("type").getAsInt());
		reopened.slidingMenu.showSecondaryMenu();
		waitForText(reopened, R.id.function_user_sign, "点击头像注册或登录");
	}

	@Test
	public void profileEditsOfBirthdayGenderAndTheModifyScreenAreStoredAndShown() throws Exception {
		MainActivity main = AppRun.logIn("lin");
		UserInfoActivity info = openMyInfo(main);

		info.findViewById(R.id.userinfo_birthday_layout).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 5 is June: the server stores 19950607 and
		// the screen shows 1995-06-07.
		date.getDatePicker().updateDate(1995, 5, 7);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(() -> "19950607".equals(field("birth")), 10000);
		assertEquals("1995-06-07", text(info, R.id.userinfo_birthday));

		info.findViewById(R.id.userinfo_sex_layout).performClick();
		AlertDialog sex = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 of the gender list is stored on the server as gender 1.
		shadowOf(sex).clickOnItem(0);
		sex.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitFor(() -> "1".equals(field("gender")), 10000);
		assertEquals("男", text(info, R.id.userinfo_sex_edit));

		// Each row holds the layout to click, the server field it changes, the new value, and the
		// view that shows the value, or 0 for none.
		Object[][] edits = { { R.id.userinfo_name_layout, "nickName", "林间小路", R.id.userinfo_name_edit },
				{ R.id.userinfo_sign_layout, "signature", "周末去爬山", R.id.userinfo_sign_edit },
				{ R.id.userinfo_people_phone_layout, "phone", "13911112222", R.id.userinfo_people_phone },
				// last: the screen shows no email, so nothing waits for its reload to end
				{ R.id.userinfo_email_layout, "email", "lin@example.org", 0 } };
		for (Object[] edit : edits) {
			info.findViewById((Integer) edit[0]).performClick();
			final ModifyActivity modify = AppRun.next(info);
			// ModifyActivity's menu is built by hand into a RoboMenu wrapped for
			// ActionBarSherlock, so its first item can be clicked to save.
			RoboMenu menu = new RoboMenu(modify);
			modify.onCreateOptionsMenu(new MenuWrapper(menu));
			fill(modify, R.id.modify_edit, (String) edit[2]);
			((RoboMenuItem) menu.getItem(0)).click();
			AppRun.waitFor(() -> modify.isFinishing(), 10000);
			assertEquals(edit[2], field((String) edit[1]));
			// Rows with view 0 check only the server.
			if ((Integer) edit[3] != 0) {
				waitForText(info, (Integer) edit[3], (String) edit[2]);
			}
		}
	}

	@Test
	public void modifyRefusesAMalformedEmail() throws Exception {
		MainActivity main = AppRun.logIn("lin");
		UserInfoActivity info = openMyInfo(main);
		info.findViewById(R.id.userinfo_email_layout).performClick();
		ModifyActivity modify = AppRun.next(info);
		RoboMenu menu = new RoboMenu(modify);
		modify.onCreateOptionsMenu(new MenuWrapper(menu));
		// The value lin@example is refused before any save. After AppRun.run lets pending work
		// finish, the toast is shown, the screen stays open and the server keeps the old address.
		fill(modify, R.id.modify_edit, "lin@example");
		((RoboMenuItem) menu.getItem(0)).click();
		AppRun.run(500);
		assertEquals("输入邮箱格式不正确！", ShadowToast.getTextOfLatestToast());
		assertFalse(modify.isFinishing());
		assertEquals("lin@example.com", field("email"));
	}

	@Test
	public void avatarPickedAndCroppedFromTheGalleryIsUploadedAndSaved() throws Exception {
		MainActivity main = AppRun.logIn("lin");
		UserInfoActivity info = openMyInfo(main);
		info.findViewById(R.id.userinfo_baseinfo_head_layout).performClick();
		// The head layout shows the picture choices. The bottom picture button asks the gallery
		// for a crop with an output width of 320.
		info.findViewById(R.id.userinfo_bottom_pic).performClick();
		Intent gallery = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("true", gallery.getStringExtra("crop"));
		assertEquals(320, gallery.getIntExtra("outputX", 0));
		Bitmap cropped = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
		// A 320 by 320 bitmap in the data extra acts as the cropped result. The app uploads it,
		// and the server stores a path under upload/ ending in .png.
		shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

		AppRun.waitFor(() -> "修改头像成功！".equals(ShadowToast.getTextOfLatestToast()), 10000);
		String avatar = field("avatar");
		assertTrue(avatar, avatar.startsWith("upload/") && avatar.endsWith(".png"));
	}

	@Test
	public void avatarFromTheCameraKeepsTheTakenPhotoForTheCropScreen() throws Exception {
		// A device with an SD card, where the camera hands its photo back in the result.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registering MediaStand under the media-store authority makes inserts return
		// EXTERNAL_CONTENT_URI plus 1, the same Uri whose output stream is captured into kept
		// below.
		Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
		MainActivity main = AppRun.logIn("lin");
		UserInfoActivity info = openMyInfo(main);
		ByteArrayOutputStream kept = new ByteArrayOutputStream();
		// Anything the app writes to that Uri lands in kept, so the photo handed to the crop
		// screen can be decoded and measured.
		shadowOf(info.getContentResolver()).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), kept);
		info.findViewById(R.id.userinfo_pic_left).performClick();
		Intent camera = shadowOf(info).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(info).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)));

		// After the camera result, the app starts the crop screen on a media-store Uri. The kept
		// bytes decode to the 640-pixel-wide camera bitmap, which shows the whole photo was
		// written before cropping.
		Intent crop = shadowOf(info).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(MediaStore.AUTHORITY, crop.getData().getAuthority());
		assertEquals(640, BitmapFactory.decodeByteArray(kept.toByteArray(), 0, kept.size()).getWidth());
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)));
		AppRun.waitFor(() -> "修改头像成功！".equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	/** The device's media store, which keeps the camera's photo for the crop screen. */
	public static class MediaStand extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Uri insert(Uri uri, ContentValues values) {
			// Every insert answers with the given Uri plus the segment 1, whatever the values.
			return Uri.withAppendedPath(uri, "1");
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Any update reports one changed row.
			return 1;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Nothing can be read back; query always returns null.
			return null;
		}

		public String getType(Uri uri) {
			// Every Uri is reported as a JPEG image.
			return "image/jpeg";
		}
	}

	@Test
	public void userPageShowsTheHeaderAndArticlesAndFollowsAndUnfollows() throws Exception {
		MainActivity main = AppRun.logIn("lin");
		// UserCenterActivity.start opens user 1's page. The header fills with the name and a fan
		// count of 2, and the article list must hold at least one row besides headers and footers.
		UserCenterActivity.start(main, "1");
		UserCenterActivity page = AppRun.next(main);
		waitForText(page, R.id.people_name, "一度小编");
		assertEquals("2", text(page, R.id.people_fans_sum));
		final ListView articles = ((PullToRefreshListView) page.findViewById(R.id.yidu_ptrlist)).getRefreshableView();
		AppRun.waitFor(() -> articles.getAdapter().getCount() - articles.getHeaderViewsCount() - articles.getFooterViewsCount() > 0, 10000);

		// lin starts out following user 1. The first click unfollows, dropping fans from 2 to 1
		// and hasSub to false; the second follows again and restores 2.
		page.findViewById(R.id.people_subscribe_btn).performClick();
		waitForText(page, R.id.people_fans_sum, "1");
		assertFalse(get("/v3/users/1").get("hasSub").getAsBoolean());
		page.findViewById(R.id.people_subscribe_btn).performClick();
		waitForText(page, R.id.people_fans_sum, "2");
		assertTrue(get("/v3/users/1").get("hasSub").getAsBoolean());

		// The fans and picture-set rows open their lists for the same user id, 1.
		page.findViewById(R.id.people_fans_layout).performClick();
		UserFansActivity fans = AppRun.next(page);
		assertEquals("1", fans.userId);
		assertEquals("1", text(page, R.id.people_picset_sum));
		page.findViewById(R.id.people_picset_layout).performClick();
		MyPicSetActivity pictures = AppRun.next(page);
		assertEquals("1", pictures.getIntent().getStringExtra("userId"));
	}

	@Test
	public void scoreLevelBarAndItsPage() throws Exception {
		MainActivity main = AppRun.logIn("lin");
		// lin has 320 points: 20 into level 4 (300), 80 short of level 5.
		waitForText(main, R.id.leftareatext, "20");
		assertEquals("80", text(main, R.id.rightareatext));
		// The left area's layout weight is set to the 20 points into the level.
		assertEquals(20f, ((LinearLayout.LayoutParams) main.findViewById(R.id.leftarea).getLayoutParams()).weight, 0f);

		// The level-up button opens ADActivity on the score page. The page is then fetched
		// directly from its URL to check its text.
		main.findViewById(R.id.people_up).performClick();
		ADActivity page = AppRun.next(main);
		assertEquals(GlobalConstants.ServerYzlArticle + "/yidumi/score.html", page.getIntent().getStringExtra("url"));
		// The page is opened with no user: it tells how points and levels work.
		String html = new String(new URL(page.getIntent().getStringExtra("url")).openStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("每 100 积分升一级"));
	}

	@Test
	public void fansListFollowsAndUnfollowsAFan() throws Exception {
		MainActivity main = AppRun.logIn("lin");
		// User 1's fans list is opened directly by intent and must hold exactly two fans.
		main.startActivity(new Intent(main, UserFansActivity.class).putExtra("userId", "1"));
		UserFansActivity fans = AppRun.next(main);
		final ListView list = ((PullToRefreshListView) fans.findViewById(R.id.yidu_ptrlist)).getRefreshableView();
		AppRun.waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2, 10000);

		// User 3 starts unfollowed, so the first round follows and the second unfollows. Each
		// round checks the adapter row before the click, waits for it to flip, then checks the
		// server.
		for (final boolean follow : new boolean[] { true, false }) {
			int pos = momo(list);
			assertEquals(!follow, ((UserInfo) list.getAdapter().getItem(pos)).hasSub);
			// A fresh row view is built from the adapter for that position so its follow button
			// can be clicked.
			View row = list.getAdapter().getView(pos, null, list);
			row.findViewById(R.id.fans_item_subscribe_button).performClick();
			// momo runs again inside the wait, so the check reads whichever position user 3 holds
			// once the list reloads.
			AppRun.waitFor(() -> ((UserInfo) list.getAdapter().getItem(momo(list))).hasSub == follow, 10000);
			assertEquals(follow, get("/v3/users/3").get("hasSub").getAsBoolean());
		}
	}

	/**
	 * Scans adapter positions, headers included, for the UserInfo with id 3 and returns that
	 * position, or -1 when none is listed. The callers' getItem and getView take the same adapter
	 * positions.
	 */
	private static int momo(ListView list) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof UserInfo && "3".equals(((UserInfo) o).id)) {
				return i;
			}
		}
		return -1;
	}

	/** The right panel's settings entry: my profile screen, with its data loaded. */
	private static UserInfoActivity openMyInfo(MainActivity main) {
		// Waits until the profile screen has loaded the current member, so tests act on the loaded
		// profile rather than a null mUserInfo.
		main.slidingMenu.showSecondaryMenu();
		main.findViewById(R.id.function_setup).performClick();
		final UserInfoActivity info = AppRun.next(main);
		AppRun.waitFor(() -> info.mUserInfo != null && GlobalConstants.MemberId.equals(info.mUserInfo.id), 10000);
		return info;
	}

	private static RegisterResult storedAccount() {
		// Parses the JSON saved under the v3_Register key; with nothing saved, the null default
		// reaches Gson, which returns null.
		return new Gson().fromJson(SharedPreferencesUtil.getString("v3_Register", "v3_Register", null), RegisterResult.class);
	}

	/** A field of my account as the server stores it. */
	private static String field(String name) {
		try {
			JsonObject me = get("/v3/users/" + GlobalConstants.MemberId);
			// A JSON null becomes a Java null. Checked exceptions from get are rethrown unchecked,
			// so the waitFor lambdas can call this.
			return me.get(name).isJsonNull() ? null : me.get(name).getAsString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void fill(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		// AppRun.run lets pending work proceed after the click, so a toast raised by local checks
		// is in place when the test reads it.
		AppRun.run(100);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void waitForText(final Activity a, final int id, final String text) {
		try {
			AppRun.waitFor(() -> text.equals(text(a, id)), 10000);
		} catch (AssertionError e) {
			// On timeout the assertion is replaced by one naming the text actually shown and the
			// text expected.
			throw new AssertionError("shows " + text(a, id) + " not " + text);
		}
	}
}
