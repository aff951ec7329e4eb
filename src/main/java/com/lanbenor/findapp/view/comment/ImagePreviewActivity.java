package com.lanbenor.findapp.view.comment;

import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.androidquery.AQuery;
import com.lanbenor.findapp.R;

/**
 * Previews a comment picture handed over as JPEG bytes in the "Bitmap" extra; the rest is the
 * issue preview screen.
 */
public class ImagePreviewActivity extends com.lanbenor.findapp.view.issue.ImagePreviewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		byte[] bitmapByte = getIntent().getByteArrayExtra("Bitmap");
		new AQuery(this).id(R.id.imagepreview_cropimage).image(
				BitmapFactory.decodeByteArray(bitmapByte, 0, bitmapByte.length));
	}
}
