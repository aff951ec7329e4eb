package com.lanbenor.findapp.pickpics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.androidquery.util.AQUtility;

/**
 * Makes the small pictures the picker shows, off the UI thread.
 */
public class Util {

	private final int mThumbnailSize;

	/**
	 * Thumbnails are made about 80 dp on a side for the screen of context.
	 */
	public Util(Context context) {
		mThumbnailSize = (int) (80 * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Decodes the picture at path reduced towards the thumbnail size in the background, then hands
	 * it with imageView to callBack on the UI thread; the bitmap is null when path does not decode.
	 */
	public void imgExcute(final ImageView imageView, final ImgCallBack callBack, final String path) {
		AQUtility.postAsync(new Runnable() {
			@Override
			public void run() {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				int sampleSize = 1;
				while (Math.min(options.outWidth, options.outHeight) / (sampleSize * 2) >= mThumbnailSize) {
					sampleSize *= 2;
				}
				options.inJustDecodeBounds = false;
				options.inSampleSize = sampleSize;
				final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
				AQUtility.post(new Runnable() {
					@Override
					public void run() {
						callBack.resultImgCall(imageView, bitmap);
					}
				});
			}
		});
	}
}
