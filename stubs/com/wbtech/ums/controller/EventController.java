package com.wbtech.ums.controller;

import android.content.Context;
import android.os.Handler;

import com.wbtech.ums.UmsAgent;
import com.wbtech.ums.common.CommonUtil;
import com.wbtech.ums.objects.PostObjEvent;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for WBTech UMS's EventController: posts an event to the agent's base URL. An event that
 * cannot be posted goes back to the agent, on handler's thread, to be sent with the next ones.
 */
public class EventController {

	public static void postEventInfo(Handler handler, Context context, final PostObjEvent event) {
		if (!post("/event", event.toJSON().toString())) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					UmsAgent.keep(event);
				}
			});
		}
	}

	/**
	 * POSTs json to the agent's base URL + path; true when the server took it (2xx).
	 */
	public static boolean post(String path, String json) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(UmsAgent.getBaseURL() + path).openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(json.getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			conn.disconnect();
			CommonUtil.printLog("UMSAgent", path + " " + code);
			return code / 100 == 2;
		} catch (IOException e) {
			CommonUtil.printLog("UMSAgent", path + " " + e);
			return false;
		}
	}
}
