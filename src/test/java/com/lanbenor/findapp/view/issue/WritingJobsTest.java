/*
 * Drives the article writer end to end through Robolectric. A logged-in user opens their article
 * list from the right panel and starts a new article from its menu. The send is refused while the
 * title is blank; the user then adds title, body, two pictures, a cover and one linked app, and
 * sends again. The test checks the result code, the last record in the server's articles table,
 * the uploaded cover's bytes and the list's new top row. The login, picker, result-passing,
 * picture-file and row-counting helpers come from PicPostJobsTest's static imports.
 */
package com.lanbenor.findapp.view.issue;

import static com.lanbenor.findapp.view.picset.PicPostJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanbenor.findapp.AppRun;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.WithServer;
import com.lanbenor.findapp.bean.prot30.ArticleInfo;
import com.lanbenor.findapp.protocol.YidumiServerApi;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.view.main.MainActivity;
import com.lanbenor.findapp.view.main.ServerData;
import com.lanbenor.findapp.view.user.MyArticlesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** Writing an article, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.App.class)
public class WritingJobsTest extends WithServer {

	@Test
	public void anArticleWrittenFromMyArticlesIsPostedWithItsPicturesCoverAndAppAndListedThere() throws Exception {
		// PicPostJobsTest.logIn also returns to the main content, so showing the secondary menu
		// next opens the right panel from a closed state.
		MainActivity main = logIn("lin");
		main.slidingMenu.showSecondaryMenu();
		ListView panel = (ListView) main.findViewById(R.id.function_list);
		// The row view is built from the adapter rather than found on screen. Row 1 must start
		// MyArticlesActivity, or the cast in AppRun.next below fails.
		panel.performItemClick(panel.getAdapter().getView(1, null, panel), 1, 1);
		MyArticlesActivity mine = AppRun.next(main);
		final ListView list = ((PullToRefreshListView) mine.findViewById(R.id.yidu_ptrlist)).getRefreshableView();
		// The baseline is taken only after the first load. Otherwise before would be 0, and the
		// final wait for before + 1 would miss the seeded rows.
		AppRun.waitFor(() -> rows(list) > 0, 10000);
		final int before = rows(list);
		// The activity fills a RoboMenu wrapped in ActionBarSherlock's MenuWrapper, so the write
		// item can be found by its id and clicked.
		RoboMenu menu = new RoboMenu(mine);
		mine.onCreateOptionsMenu(new MenuWrapper(menu));
		((RoboMenuItem) menu.findItem(ActionBarUtil.ArticleMenuItemId)).click();
		WriteArticleActivity write = AppRun.next(mine);

		((EditText) write.findViewById(R.id.writeArticle_edit)).setText("早上用它记下一天的事。");
		// The first send has only a body. The toast asks for both title and content, and the
		// writer must stay open; run(100) lets the toast post.
		write.findViewById(R.id.btn_finish).performClick();
		AppRun.run(100);
		assertEquals("请输入标题和内容", ShadowToast.getTextOfLatestToast());
		assertFalse(write.isFinishing());
		((EditText) write.findViewById(R.id.writeArticle_title)).setText("我的记事习惯");
		// The three picks share one loop. Indexes 0 and 1 go through the add-picture button and
		// index 2 through the cover button, each answering the ACTION_GET_CONTENT intent with a
		// file Uri.
		File[] pics = { picture("p1.png"), picture("p2.png"), picture("cover.png") };
		int[] buttons = { R.id.writearticle_addpic, R.id.writearticle_addpic, R.id.writearticle_cover };
		for (int i = 0; i < 3; i++) {
			write.findViewById(buttons[i]).performClick();
			Intent pick = shadowOf(write).getNextStartedActivity();
			assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
			shadowOf(write).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pics[i])));
		}
		write.findViewById(R.id.writearticle_apps).performClick();
		DocSelectAppActivity apps = AppRun.next(write);
		search(apps, "记事本");
		tickFirst(apps);
		// Robolectric's activity reports no focus unless told; the search box holds it, as on a device.
		shadowOf(apps).setCurrentFocus(apps.findViewById(R.id.searchKey));
		// Back leaves the picker with the ticked app as its result, and giveBack delivers that to
		// the writer, whose label then names the app.
		apps.onBackPressed();
		giveBack(write, apps);
		assertEquals("关联应用：记事本Plus", text(write, R.id.writearticle_apps_text));

		write.findViewById(R.id.btn_finish).performClick();
		// The second send has both fields, so the writer finishes with RESULT_OK once the upload
		// completes.
		AppRun.waitFor(() -> write.isFinishing(), 10000);
		assertEquals(Activity.RESULT_OK, shadowOf(write).getResultCode());
		JsonArray articles = ServerData.table("articles");
		// The newest record is last in the table, so the final element is the article just sent.
		JsonObject sent = articles.get(articles.size() - 1).getAsJsonObject();
		assertEquals("我的记事习惯", sent.get("title").getAsString());
		assertEquals("早上用它记下一天的事。", sent.get("p").getAsString());
		// Only the two add-picture picks land in pics; the cover travels separately as coverfigure
		// and is compared byte for byte below.
		assertEquals(2, sent.getAsJsonArray("pics").size());
		assertEquals("101", sent.getAsJsonArray("apps").get(0).getAsString());
		try (InputStream cover = new URL(YidumiServerApi.getImageUrl(sent.get("coverfigure").getAsString())).openStream()) {
			assertArrayEquals(Files.readAllBytes(pics[2].toPath()), cover.readAllBytes());
		}
		// The list must refresh on its own after the writer returns. The new article is expected
		// as the first data row, right after the header views.
		AppRun.waitFor(() -> rows(list) == before + 1, 10000);
		assertEquals("我的记事习惯", ((ArticleInfo) list.getAdapter().getItem(list.getHeaderViewsCount())).title);
	}
}
