/*
 * Opens a screen when an SMS arrives. The bodies of all PDU parts are joined; a body of only
 * digits is taken as an article ID and opens ArticleActivity, while an empty or any other body
 * opens MainActivity. Both starts carry push_type 1 and go through the application context.
 */
package com.lanbenor.findapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import com.lanbenor.findapp.utils.TagUtil;
import com.lanbenor.findapp.view.main.MainActivity;
import com.lanbenor.findapp.view.yidu.ArticleActivity;

import java.util.regex.Pattern;

public class SmsReceiver extends BroadcastReceiver {

	private static final String TAG = TagUtil.getTag(SmsReceiver.class);

    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i(TAG, "context=" + context + " intent:" + intent.getAction() + " "
                + intent.getExtras());

        // sms received
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {

            Bundle bundle = intent.getExtras();
            String sender = null;
            String body = null;
            if (bundle != null) {
                // A long message can arrive split over several PDUs. Their bodies are appended in
                // order, and the sender comes from the first part.
                Object[] pdus = (Object[]) bundle.get("pdus");
                StringBuilder bodyBuffer = new StringBuilder();

                for (Object pdu : pdus) {
                    SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
                    bodyBuffer.append(message.getMessageBody());
                    if (sender == null) {
                        sender = message.getDisplayOriginatingAddress();
                    }
                }

                body = bodyBuffer.toString();
            }

            mContext = context.getApplicationContext();
            // 纯数字短信内容视为文章ID
            if(TextUtils.isEmpty(body) || !isNumeric(body)){
                Intent intent1 = new Intent();
                intent1.setClass(mContext, MainActivity.class);
                intent1.putExtra("push_type", 1);
                // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a receiver's
                // context, not from an activity.
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent1);
            }else{
                Intent intent2 = new Intent();
                intent2.setClass(mContext, ArticleActivity.class);
                // Example: the body 12345 opens ArticleActivity with articleId "12345", passed as
                // a string.
                intent2.putExtra("articleId", body);
                intent2.putExtra("push_type", 1);
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent2);
            }


        }
    }

    /**
     * The pattern [0-9]* with matches() needs the whole string to be digits, so "12a" fails. It
     * also matches the empty string, so the caller checks for emptiness first.
     */
    public static boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

}
