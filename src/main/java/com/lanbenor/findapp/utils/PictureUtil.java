package com.lanbenor.findapp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanbenor.framework.util.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PictureUtil {

	/** Longest side of the written picture, in pixels. */
	private static final int MAX_SIDE = 1024;
	private static final int JPEG_QUALITY = 80;

	/**
	 * Writes the picture at srcImgPath to dstJpgPath as a JPEG whose longest side is at most
	 * MAX_SIDE, so that an upload stays small. A file that does not decode writes nothing.
	 */
	public static void genZoominJpg(String srcImgPath, String dstJpgPath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcImgPath, options);
		// Decodes at the largest power-of-two reduction that still leaves MAX_SIDE or more.
		int sampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= MAX_SIDE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(srcImgPath, options);
		if (bitmap == null)
			return;

		float scale = MAX_SIDE / (float) Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (scale < 1f) {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
					Math.round(bitmap.getHeight() * scale), true);
			bitmap.recycle();
			bitmap = scaled;
		}

		new File(dstJpgPath).getParentFile().mkdirs();
		OutputStream os = null;
		try {
			os = new FileOutputStream(dstJpgPath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, os);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			CommonUtil.close(os);
			bitmap.recycle();
		}
	}
}
