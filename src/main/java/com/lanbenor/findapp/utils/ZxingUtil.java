package com.lanbenor.findapp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.androidquery.util.AQUtility;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.lanbenor.findapp.bean.prot30.AndroidApps;
import com.lanbenor.findapp.view.appstore.DownloadManager;
import com.lanbenor.framework.database.DatabaseHelper;
import com.lanbenor.framework.util.CommonUtil;
import com.zijunlin.Zxing.Demo.CaptureActivity;

import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;

public class ZxingUtil {
	
	private static volatile boolean isCancel;
	

	public static void showProgressDialog(final Activity activity, final String data) {
		
		final ProgressDialog dialog =new ProgressDialog(activity);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setTitle("提示");
		dialog.setMessage("获取信息请等待...");
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new ProgressDialog.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface cancelledDialog) {
				isCancel = true;
				ZxingUtil.resetActivity(activity, cancelledDialog);
			}
		});
		
		dialog.show();
		
		isCancel = false;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				URL url = null;
				try {
					url = new URL(data);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					String redirectUrl = data;
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						redirectUrl = URLDecoder.decode(conn.getURL().toString(), "GBK");
					}
		 	        conn.disconnect();
		 	        
		 	        if (!isCancel) {
		 	        	dialog.dismiss();
		 	        	ZxingUtil.showDialog(activity, redirectUrl, data);
		 	    	}
				} catch (ProtocolException e) {
					if (!isCancel) {
			 	        dialog.dismiss();
			 	        ZxingUtil.showDialog(activity, data, data);
			 	    }
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
					if (!isCancel) {
						ZxingUtil.resetActivity(activity, dialog);
					}
				}
			}
			
		}).start();
		
	}

	public static void showDialog(final Activity activity, final String redirectUrl, final String srcUrl) {
 		
 		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		final android.app.AlertDialog.Builder builder2 = builder.setMessage("是否访问"+srcUrl).setTitle("结果").setCancelable(false);
		builder2.setPositiveButton("打开",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						if (redirectUrl.indexOf("?title=") != -1) {
							
							Hashtable<String, String> nameValuePair = new Hashtable<String, String>();
							try {
								URL rUrl = new URL(redirectUrl);
								nameValuePair.put("download_url", redirectUrl.substring(0, redirectUrl.indexOf("?")));
								String query = rUrl.getQuery();
								String[] split = query.split("&");
								for (String string : split) {
									String key = string.substring(0, string.indexOf("="));
									String value = string.substring(string.indexOf("=") + 1, string.length());
									nameValuePair.put(key, value);
								}
							} catch (Exception e) {
								e.printStackTrace();
								resetActivity(activity, dialog);
								return;
							}

							AndroidApps appDetail = new AndroidApps();
							appDetail.apkUrl = nameValuePair.get("download_url");
							appDetail.name = nameValuePair.get("title");
							appDetail.id = nameValuePair.get("id");
							appDetail.packageName = nameValuePair.get("package_name");
							try {
								appDetail.size = Long.parseLong(nameValuePair.get("app_size"));
							} catch (NumberFormatException e) {
								e.printStackTrace();
								resetActivity(activity, dialog);
								return;
							}
							appDetail.icon = nameValuePair.get("icon_url");
							
							DatabaseHelper helper = OpenHelperManager.getHelper(AQUtility.getContext(), DatabaseHelper.class);
							RuntimeExceptionDao<AndroidApps, String> database = helper.getRuntimeExceptionDao(AndroidApps.class);
							AndroidApps result = database.queryForId(appDetail.apkUrl);
							OpenHelperManager.releaseHelper();
							
							if (result != null) {
								if (result.finished) {
									CommonUtil.toast(0, "已经下载完成");
								} else {
									CommonUtil.toast(0, "已经添加到下载列表");
								}
							} else {
								DownloadManager.getInstance().startDownload(appDetail);
							}
							
							dialog.dismiss();
								
							activity.finish();
								
						} else {
							
							dialog.dismiss();
							
							try {
								Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(srcUrl));
				                activity.startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
							activity.finish();
						}
						
					}
				});
		
		builder2.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				resetActivity(activity, dialog);
			}
		});
 		
 		AQUtility.post(new Runnable() {
			@Override
			public void run() {
				builder2.create().show();
			}
		});
	}
	
	public static void resetActivity(Activity activity, DialogInterface dialog) {
		dialog.dismiss();
		Intent intent = new Intent(activity, CaptureActivity.class);
		activity.startActivity(intent);
	 	activity.finish();
	}
	
	public static Bitmap create2DCode(String content) throws WriterException {
		//生成二维矩阵,编码时指定大小
		BitMatrix matrix = new MultiFormatWriter().encode(content,
				BarcodeFormat.QR_CODE, 260, 260);
		int matrixWidth;
		int matrixHight;
		matrixWidth = matrix.getWidth();
		matrixHight = matrix.getHeight();
		// 二维矩阵转为一维像素数组,也就是一直横着排了
		int[] pixels = new int[matrixWidth * matrixHight];
		int y;
		for (y = 0; y < matrixHight; y++) {
			int x;
			for (x = 0; x < matrixWidth; x++) {
				if (matrix.get(x, y) == true) {
					pixels[y * matrixWidth + x] = Color.BLACK;
				} else {
					pixels[y * matrixWidth + x] = Color.WHITE;
				}
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHight,
				Bitmap.Config.ARGB_8888);
		// 通过像素数组生成bitmap
		bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHight);
		return bitmap;
	}

}
