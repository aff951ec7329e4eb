package com.zijunlin.Zxing.Demo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.lanbenor.findapp.utils.ZxingUtil;
import com.lanbenor.framework.util.CommonUtil;

/**
 * Stand-in for the zxing demo's scanner activity (com.zijunlin.Zxing.Demo.CaptureActivity). The
 * camera is a device, so the picture to scan is handed in as the starting intent's data (a file or
 * content uri of an image). The decoded text goes to ZxingUtil as a scan's result does; with no
 * picture the scanner waits, as it would with nothing in front of the camera.
 */
public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView hint = new TextView(this);
		hint.setText("请将二维码图片交给扫描器");
		setContentView(hint);

		Uri picture = getIntent().getData();
		if (picture != null) {
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(picture));
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				int[] pixels = new int[width * height];
				bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
				String text = new MultiFormatReader().decode(
						new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
				ZxingUtil.showProgressDialog(this, text);
			} catch (Exception e) {
				e.printStackTrace();
				CommonUtil.toast(Toast.LENGTH_SHORT, "未能识别二维码");
			}
		}
	}
}
