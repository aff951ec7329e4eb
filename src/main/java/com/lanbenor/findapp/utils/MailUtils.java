/*
 * Opens an SMS composer through an ACTION_SENDTO intent with a "smsto:" address built from phone,
 * and puts sms_body in the "sms_body" extra.
 */
package com.lanbenor.findapp.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MailUtils {

	public static void sendSMS(Context context, String phone, String sms_body) {
		Uri smsToUri = Uri.parse("smsto:" + phone);
		Intent intent = new Intent( Intent.ACTION_SENDTO, smsToUri );
		intent.putExtra("sms_body", sms_body);
		context.startActivity(intent);
	}
}
