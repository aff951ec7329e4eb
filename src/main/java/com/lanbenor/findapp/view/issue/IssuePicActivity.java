/*
 * Lets the user pick one picture, either from the device gallery grouped by folder or from the
 * camera, and write a few words, then hands the picture path, the text and any earlier app and
 * product choices to SelectAppActivity. getFolders reads the gallery once at creation, and the
 * folder popup switches the grid by posting PickpicsSelectFolderEvent, which this screen receives.
 * A grid tap and a camera result both go through setPicture, which keeps imgfile, selectedLst and
 * the preview in step. When the publish flow returns, this screen either closes or keeps the text,
 * apps and products, so the next round starts from them.
 */
package com.lanbenor.findapp.view.issue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.lanbenor.findapp.R;
import com.lanbenor.findapp.bean.prot30.AndroidApps;
import com.lanbenor.findapp.bean.prot30.ProductInfo;
import com.lanbenor.findapp.event.PickpicsSelectFolderEvent;
import com.lanbenor.findapp.pickpics.FileTraversal;
import com.lanbenor.findapp.pickpics.ImgsAdapter;
import com.lanbenor.findapp.pickpics.PicsFilterPopup;
import com.lanbenor.findapp.utils.ActionBarUtil;
import com.lanbenor.findapp.view.publish.SelectAppActivity;
import com.lanbenor.framework.util.CommonUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 晒图：选一张图片（相册文件夹或拍照）、写几句话，再交给关联应用、关联酷品两步；
 * SelectProductActivity (type 1) uploads the picture, issues the post and posts IssuePicAddEvent.
 */
public class IssuePicActivity extends SherlockFragmentActivity implements ImgsAdapter.OnItemClickClass {

	/**
	 * These two codes keep the camera's answer apart from the publish flow's answer in
	 * onActivityResult.
	 */
	private static final int REQUESTCODE_CAMERA = 1;
	private static final int REQUESTCODE_PUBLISH = 2;

	private AQuery aq;
	private List<FileTraversal> folders;
	/**
	 * The same list object is given to ImgsAdapter. setPicture clears it and adds one path, so the
	 * grid marks only the current choice.
	 */
	private List<String> selectedLst = new ArrayList<String>();
	private ImgsAdapter imgsAdapter;
	private PicsFilterPopup folderPopup;

	/**
	 * This stays null until a picture is chosen, and btn_next refuses to go on while it is empty.
	 */
	private String imgfile;
	/**
	 * listObj and productLists stay null until the publish flow hands them back. They are then
	 * passed into SelectAppActivity again, so the pickers reopen with the earlier choices.
	 */
	private ArrayList<AndroidApps> listObj;
	private ArrayList<ProductInfo> productLists;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_issue_pic);
		aq = new AQuery(this);
		EventBus.getDefault().register(this);

		ActionBarUtil.setActionBar(this, R.drawable.main_actionbar_back, "晒图");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Folders are in order of first appearance in a newest-first query, so folder 0 holds the
		// most recently modified image and the grid starts there. With no images, the grid is
		// empty and the label shows "没有图片".
		folders = getFolders();
		imgsAdapter = new ImgsAdapter(this, folders.size() > 0 ? folders.get(0).filecontent : new ArrayList<String>(), this, selectedLst);
		((GridView) aq.id(R.id.issuepic_grid).getView()).setAdapter(imgsAdapter);
		aq.id(R.id.issuepic_folder).text(folders.size() > 0 ? folders.get(0).filename : "没有图片");
		// The popup gets this same list, so the index it later posts points into folders.
		folderPopup = new PicsFilterPopup(this, (ViewGroup) aq.id(R.id.issuepic_bar).getView(),
				(ViewGroup) aq.id(R.id.issuepic_mask).getView(), folders);

		aq.id(R.id.issuepic_folder).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View root = aq.id(R.id.issuepic_root).getView();
				aq.id(R.id.issuepic_mask).visible();
				// The mask is shown first, then the popup opens just under the bar, as wide as the
				// screen root and half its height.
				folderPopup.open(0, aq.id(R.id.issuepic_bar).getView().getBottom(), root.getWidth(), root.getHeight() / 2);
			}
		});
		aq.id(R.id.issuepic_camera).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No EXTRA_OUTPUT: the camera hands back a Uri, or a small bitmap in the "data" extra.
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUESTCODE_CAMERA);
			}
		});
		aq.id(R.id.btn_next).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(imgfile)) {
					CommonUtil.toast(0, "请选择一张图片");
				} else {
					// The picker is started for a result, so its answer comes back under
					// REQUESTCODE_PUBLISH with the text and any choices made there.
					SelectAppActivity.start(IssuePicActivity.this, 1, null,
							aq.id(R.id.writeArticle_edit).getEditText().getText().toString(),
							imgfile, listObj, productLists, REQUESTCODE_PUBLISH);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Unregistering happens before super.onDestroy, so no folder event reaches a destroyed
		// screen.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 按所在文件夹归类系统图库里的图片，最新的在前。
	 */
	private List<FileTraversal> getFolders() {
		List<FileTraversal> list = new ArrayList<FileTraversal>();
		// Folders are keyed on the full parent path. For example, /a/DCIM/x.jpg and /b/DCIM/y.jpg
		// give two entries, both named DCIM.
		HashMap<String, FileTraversal> map = new HashMap<String, FileTraversal>();
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " desc");
		// A null cursor gives an empty list, which onCreate handles.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				File dir = new File(path).getParentFile();
				FileTraversal folder = map.get(dir.getPath());
				if (folder == null) {
					folder = new FileTraversal();
					folder.filename = dir.getName();
					folder.filecontent = new ArrayList<String>();
					map.put(dir.getPath(), folder);
					list.add(folder);
				}
				folder.filecontent.add(path);
			}
			cursor.close();
		}
		return list;
	}

	public void onEventMainThread(PickpicsSelectFolderEvent event) {
		// event.index is a position in folders, the list the popup was built from.
		aq.id(R.id.issuepic_folder).text(folders.get(event.index).filename);
		imgsAdapter.setList(folders.get(event.index).filecontent);
		imgsAdapter.notifyDataSetChanged();
	}

	@Override
	public void OnItemClick(View v, int position, CheckBox checkBox) {
		// Only the position is used; a tap replaces the choice instead of toggling the checkbox.
		setPicture((String) imgsAdapter.getItem(position));
	}

	private void setPicture(String path) {
		imgfile = path;
		selectedLst.clear();
		selectedLst.add(path);
		imgsAdapter.notifyDataSetChanged();
		BitmapFactory.Options option = new BitmapFactory.Options();
		// A sample size of 4 decodes a quarter of the width and height, so 4000x3000 becomes
		// 1000x750. This decode only feeds the preview, while imgfile keeps the full file for the
		// later steps.
		option.inSampleSize = 4;
		Bitmap photo = BitmapFactory.decodeFile(path, option);
		aq.id(R.id.writeArticle_image).image(photo);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUESTCODE_CAMERA && resultCode == RESULT_OK && data != null) {
			String path = null;
			// A camera may return a Uri, which is turned into a file path, or only a small bitmap
			// in the "data" extra, which is written to the cache.
			if (data.getData() != null) {
				path = getPicPath(this, data.getData());
			} else if (data.getExtras() != null && data.getExtras().get("data") != null) {
				// The timestamp in the name gives each capture its own cache file.
				path = new File(getCacheDir(), "pic_" + System.currentTimeMillis() + ".jpg").getPath();
				try {
					FileOutputStream os = new FileOutputStream(path);
					((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 100, os);
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
					// If writing fails, path is cleared so setPicture is not given a broken file.
					path = null;
				}
			}
			if (path != null) {
				setPicture(path);
			}
		} else if (requestCode == REQUESTCODE_PUBLISH && data != null) {
			// isFinished true means the post went out, so this screen closes as well.
			if (data.getBooleanExtra("isFinished", false)) {
				finish();
			} else {
				// Coming back from the pickers keeps what was chosen there.
				aq.id(R.id.writeArticle_edit).text(data.getStringExtra("content"));
				listObj = (ArrayList<AndroidApps>) data.getSerializableExtra("selectedApps");
				// Products are replaced only when the extra is present, so an earlier product
				// choice survives a return without one.
				if (data.getSerializableExtra("selectedProducts") != null) {
					productLists = (ArrayList<ProductInfo>) data.getSerializableExtra("selectedProducts");
				}
			}
		}
	}

	/**
	 * The upload code reads a file path: a file Uri gives its path, a content Uri (gallery,
	 * camera) is copied into the cache, keeping the picture's type as the extension.
	 */
	public static String getPicPath(Context context, Uri uri) {
		// A file Uri already names a readable path, so nothing is copied.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String type = context.getContentResolver().getType(uri);
		File file = new File(context.getCacheDir(), "pic_" + System.currentTimeMillis() + "."
				+ (type != null && type.startsWith("image/") ? type.substring(6) : "jpg"));
		InputStream is = null;
		OutputStream os = null;
		try {
			is = context.getContentResolver().openInputStream(uri);
			os = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int len;
			// The buffer is copied 8 KB at a time until read returns -1 at the end of the stream.
			while ((len = is.read(buf)) > 0) {
				os.write(buf, 0, len);
			}
			// The finally block still closes both streams before the path reaches the caller.
			return file.getPath();
		} catch (IOException e) {
			e.printStackTrace();
			CommonUtil.toast(0, "无法读取图片！");
			// Callers check for null. The toast has already told the user, so they add no message
			// of their own.
			return null;
		} finally {
			CommonUtil.close(is);
			CommonUtil.close(os);
		}
	}
}
