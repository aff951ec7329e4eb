/*
 * Opens each screen that can share (article, product, campaign, picture post and the app itself),
 * sends it to share targets and checks three results: the toast, the record the server stores in
 * its shares table, and the text logged under the tag UMSocialService. Face-to-face sharing is
 * checked by reading the QR bitmap in the latest popup with ZXing and comparing its text with the
 * expected link. waitClickable gates each test until the screen has its data, waitShared polls the
 * shares table, lastShared reads the last logged share and scanPopup decodes the QR.
 */
package com.lanbenor.findapp.view.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanbenor.findapp.AppRun;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.WithServer;
import com.lanbenor.findapp.bean.prot30.CampaignInfo;
import com.lanbenor.findapp.view.campaigns.CampaignDetailActivity;
import com.lanbenor.findapp.view.campaigns.CampaignFragment;
import com.lanbenor.findapp.view.main.MainActivity;
import com.lanbenor.findapp.view.main.ServerData;
import com.lanbenor.findapp.view.picset.IssuePicDetailActivity;
import com.lanbenor.findapp.view.product.ProductDetailActivity;
import com.lanbenor.findapp.view.yidu.ArticleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Sharing through UmengShare to each target, the share reported to the server, face to face by QR. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.App.class)
public class ShareJobsTest extends WithServer {

	@Test
	public void articleGoesToEachTargetWithItsLinkAndEachShareIsReportedWithItsChannel() throws Exception {
		MainActivity main = AppRun.toMain();
		ArticleActivity.start(main, "11", null, null, null);
		final ArticleActivity article = AppRun.next(main);
		waitClickable(article.findViewById(R.id.appdetail_share));
		String url = GlobalConstants.ServerYzlArticle + "/articles/detail.html?id=11&userid=" + GlobalConstants.MemberId
				+ "&base=" + GlobalConstants.ServerYzlApi + "&res=" + GlobalConstants.ServerYzlImage;

		// Buttons and platform names pair up by index, and the channel reported is the index plus
		// one: circle 1, chat 2, QQ 3, Weibo 4, with face to face as 5.
		int[] buttons = { R.id.share_weixincircle_button, R.id.share_weixin_button, R.id.share_qq_button, R.id.share_weibo_button };
		String[] platforms = { "WEIXIN_CIRCLE", "WEIXIN", "QQ", "SINA" };
		for (int i = 0; i < buttons.length; i++) {
			// The panel is opened again before each target so that each button click is a fresh
			// share.
			article.findViewById(R.id.appdetail_share).performClick();
			AppRun.run(500);
			article.findViewById(buttons[i]).performClick();
			waitShared("articles", "11", String.valueOf(i + 1));
			assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
			String shared = lastShared();
			assertTrue(shared, shared.contains(" shares to " + platforms[i] + ": "));
			// The link is the last item inside the brackets of the logged text, so endsWith pins
			// it exactly.
			assertTrue(shared, shared.endsWith(" " + url + "]"));
		}

		article.findViewById(R.id.appdetail_share).performClick();
		AppRun.run(500);
		article.findViewById(R.id.share_face2face_button).performClick();
		// The QR link is the shared URL plus "&isappinstalled=0&show=1&shared=1"; campaign and
		// app-recommendation QR codes carry the bare URL.
		assertEquals(url + "&isappinstalled=0&show=1&shared=1", scanPopup());
		waitShared("articles", "11", "5");
	}

	@Test
	public void productSharesItsDetailLinkAndFaceToFaceShowsItsQr() throws Exception {
		MainActivity main = AppRun.toMain();
		ProductDetailActivity.start(main, "31", null, null, null);
		ProductDetailActivity product = AppRun.next(main);
		waitClickable(product.findViewById(R.id.appdetail_share));
		String url = GlobalConstants.ServerYzlArticle + "/devices/detail.html?id=31&userid=" + GlobalConstants.MemberId
				+ "&base=" + GlobalConstants.ServerYzlApi + "&res=" + GlobalConstants.ServerYzlImage;

		product.findViewById(R.id.appdetail_share).performClick();
		AppRun.run(500);
		product.findViewById(R.id.share_weixin_button).performClick();
		waitShared("devices", "31", "2");
		assertTrue(lastShared(), lastShared().endsWith(" " + url + "]"));

		product.findViewById(R.id.appdetail_share).performClick();
		AppRun.run(500);
		product.findViewById(R.id.share_face2face_button).performClick();
		assertEquals(url + "&isappinstalled=0&show=1&shared=1", scanPopup());
		waitShared("devices", "31", "5");
	}

	@Test
	public void campaignFromItsListSharesItsPageWithTheUser() throws Exception {
		MainActivity main = AppRun.toMain();
		ListView channels = (ListView) main.findViewById(R.id.channel_list);
		channels.performItemClick(channels.getChildAt(4), 4, 4);
		AppRun.run(500);
		View fragment = main.getSupportFragmentManager().findFragmentByTag(CampaignFragment.class.getName()).getView();
		final ListView list = ((PullToRefreshListView) fragment.findViewById(R.id.yidu_ptrlist)).getRefreshableView();
		// Waits until the first item after the headers is a CampaignInfo, so that the id is read
		// from loaded data, not fixed in the test.
		AppRun.waitFor(new AppRun.Condition() {
			public boolean met() {
				return list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount()
						&& list.getItemAtPosition(list.getHeaderViewsCount()) instanceof CampaignInfo;
			}
		}, 10000);
		int first = list.getHeaderViewsCount();
		String id = ((CampaignInfo) list.getItemAtPosition(first)).id;
		list.performItemClick(null, first, first);
		CampaignDetailActivity campaign = AppRun.next(main);
		// Campaign pages use the API host and carry no base or res parameters, unlike the article,
		// product and picture URLs.
		String url = GlobalConstants.ServerYzlApi + "/pages/campaigns/detail.html?id=" + id + "&userid=" + GlobalConstants.MemberId;

		campaign.findViewById(R.id.ad_share_button).performClick();
		AppRun.run(500);
		campaign.findViewById(R.id.share_qq_button).performClick();
		waitShared("campaigns", id, "3");
		assertTrue(lastShared(), lastShared().endsWith(" " + url + "]"));

		campaign.findViewById(R.id.ad_share_button).performClick();
		AppRun.run(500);
		campaign.findViewById(R.id.share_face2face_button).performClick();
		assertEquals(url, scanPopup());
		waitShared("campaigns", id, "5");
	}

	@Test
	public void picturePostSharesItsSharedPageAndFaceToFaceShowsItsQr() throws Exception {
		MainActivity main = AppRun.toMain();
		main.startActivity(new android.content.Intent(main, IssuePicDetailActivity.class).putExtra("imgId", "81"));
		IssuePicDetailActivity pic = AppRun.next(main);
		waitClickable(pic.findViewById(R.id.issuepic_detail_share_layout));
		String url = GlobalConstants.ServerYzlArticle + "/shared_imgs/detail.html?id=81&userid=" + GlobalConstants.MemberId
				+ "&base=" + GlobalConstants.ServerYzlApi + "&res=" + GlobalConstants.ServerYzlImage;

		pic.findViewById(R.id.issuepic_detail_share_layout).performClick();
		// The share panel is clicked with no AppRun.run between, unlike the other screens.
		pic.findViewById(R.id.share_weibo_button).performClick();
		// The server category is "imgs" although the page path is shared_imgs.
		waitShared("imgs", "81", "4");
		assertTrue(lastShared(), lastShared().contains(url));

		pic.findViewById(R.id.issuepic_detail_share_layout).performClick();
		pic.findViewById(R.id.share_face2face_button).performClick();
		assertEquals(url + "&isappinstalled=0&show=1&shared=1", scanPopup());
		waitShared("imgs", "81", "5");
	}

	@Test
	public void recommendingTheAppSharesItsDownloadLinkAndFaceToFaceShowsItsQr() throws Exception {
		MainActivity main = AppRun.toMain();
		// The share function lives in the secondary sliding menu, so that menu is opened first.
		main.slidingMenu.showSecondaryMenu();
		main.findViewById(R.id.function_share).performClick();
		AppRun.run(500);
		assertEquals("分享本应用到...", ((TextView) main.findViewById(R.id.share_top_text)).getText().toString());
		String url = "http://wap.share.example/html/sys_browser.html?t=android_client_download&url=http://s.download.example/platformskip/689";

		main.findViewById(R.id.share_weibo_button).performClick();
		AppRun.run(500);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertTrue(lastShared(), lastShared().contains(" shares to SINA: 我喜欢的应用，推荐你也用！" + url + " ["));
		// The recommendation text contains the download link, and the bracket ends with the title
		// 推荐应用 and the same link; no server record is checked for this share.
		assertTrue(lastShared(), lastShared().endsWith(" 推荐应用 " + url + "]"));
		// After a share the panel is closed again.
		assertFalse(main.slidingView.isOpened());

		main.findViewById(R.id.function_share).performClick();
		AppRun.run(500);
		main.findViewById(R.id.share_face2face_button).performClick();
		assertEquals(url, scanPopup());
	}

	/** Waits until the screen's data is in and the button works. */
	private static void waitClickable(final View button) {
		AppRun.waitFor(new AppRun.Condition() {
			public boolean met() {
				// Polls for a click listener rather than visibility, which is the sign this helper
				// uses that the data has arrived.
				return button.hasOnClickListeners();
			}
		}, 10000);
	}

	/** Waits until the server holds a share of the object through the channel. */
	private static void waitShared(final String cat, final String id, final String channel) {
		AppRun.waitFor(new AppRun.Condition() {
			public boolean met() {
				// Scans the whole table, so any earlier matching record passes; the tests keep
				// records apart by giving each share its own channel.
				for (JsonElement e : ServerData.table("shares")) {
					JsonObject s = e.getAsJsonObject();
					if (cat.equals(s.get("cat").getAsString()) && id.equals(s.get("obj").getAsString())
							&& channel.equals(s.get("channel").getAsString())
							&& GlobalConstants.MemberId.equals(s.get("user").getAsString())) {
						return true;
					}
				}
				return false;
			}
		}, 10000);
	}

	/** What the Umeng stand-in last shared: platform, text and [picture title link]. */
	private static String lastShared() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UMSocialService");
		// Takes the newest entry for the tag; with no entries the index is -1 and the call throws.
		return logs.get(logs.size() - 1).msg;
	}

	/** The text of the QR code in the popup last shown, read as a scanner would. */
	private static String scanPopup() throws Exception {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ViewGroup content = (ViewGroup) popup.getContentView();
		// The QR image is taken to be the last child of the popup's content view.
		Bitmap qr = ((BitmapDrawable) ((ImageView) content.getChildAt(content.getChildCount() - 1)).getDrawable()).getBitmap();
		int w = qr.getWidth(), h = qr.getHeight();
		int[] pixels = new int[w * h];
		qr.getPixels(pixels, 0, w, 0, 0, w, h);
		// Converts the ARGB pixels to luminance and binarizes them, so the decode reads the drawn
		// image as a scanner would; ZXing throws if it finds no code.
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
	}
}
