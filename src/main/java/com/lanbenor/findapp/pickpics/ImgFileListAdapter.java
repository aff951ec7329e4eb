package com.lanbenor.findapp.pickpics;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbenor.findapp.R;

import java.util.HashMap;
import java.util.List;

/**
 * Rows of picture folders: the folder's first picture as a thumbnail, its name and its picture
 * count, from the keys "imgpath", "filename" and "filecount".
 */
public class ImgFileListAdapter extends BaseAdapter {

	private Context mContext;
	private List<HashMap<String, String>> mData;
	private Util mUtil;

	public ImgFileListAdapter(Context context, List<HashMap<String, String>> data) {
		mContext = context;
		mData = data;
		mUtil = new Util(context);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			float density = mContext.getResources().getDisplayMetrics().density;
			int padding = (int) (8 * density);
			int size = (int) (64 * density);
			LinearLayout row = new LinearLayout(mContext);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(padding, padding, padding, padding);
			ImageView imageView = new ImageView(mContext);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			row.addView(imageView, new LinearLayout.LayoutParams(size, size));
			TextView textView = new TextView(mContext);
			textView.setPadding(padding, 0, 0, 0);
			textView.setTextColor(0xff333333);
			textView.setTextSize(16);
			row.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			convertView = row;
		}
		ImageView imageView = (ImageView) ((ViewGroup) convertView).getChildAt(0);
		TextView textView = (TextView) ((ViewGroup) convertView).getChildAt(1);
		HashMap<String, String> item = mData.get(position);
		textView.setText(item.get("filename") + " (" + item.get("filecount") + ")");

		final String path = item.get("imgpath");
		// The tag tells a late thumbnail whether its row has since been reused for another folder.
		imageView.setTag(path);
		imageView.setImageResource(R.drawable.imgbg);
		mUtil.imgExcute(imageView, new ImgCallBack() {
			@Override
			public void resultImgCall(ImageView imageView, Bitmap bitmap) {
				if (bitmap != null && TextUtils.equals(path, (String) imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}, path);
		return convertView;
	}
}
