/*
 * Uploads one event on a separate thread. The constructor stores the handler, context and event.
 * Once started, run logs the event id and passes all three to the event controller's post method.
 */
package com.wbtech.ums.dao;

import android.content.Context;
import android.os.Handler;

import com.wbtech.ums.common.CommonUtil;
import com.wbtech.ums.controller.EventController;
import com.wbtech.ums.objects.PostObjEvent;

public class SendInfo extends Thread {

	private Handler mHandler;
	private Context mContext;
	private PostObjEvent mPostObjEvent;

	public SendInfo(Handler handler, Context context, PostObjEvent postObj) {
		mHandler = handler;
		mContext = context;
		mPostObjEvent = postObj;
	}

	@Override
	public void run() {
		// No Runnable was given to this Thread, so the base run has nothing to call and returns at
		// once.
		super.run();
		CommonUtil.printLog("UMSAgent", "event_id=" + mPostObjEvent.getEvent_id());
		EventController.postEventInfo(mHandler, mContext, mPostObjEvent);
	}

}
