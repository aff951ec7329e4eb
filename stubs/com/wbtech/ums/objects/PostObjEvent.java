package com.wbtech.ums.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for WBTech UMS's PostObjEvent: one analytics event as it is posted.
 */
public class PostObjEvent {

	private final String event_id;
	private final JSONObject json = new JSONObject();

	public PostObjEvent(String eventId, String label, int acc, String userId, String deviceId) {
		event_id = eventId;
		try {
			json.put("event_identifier", eventId).put("label", label).put("acc", acc)
					.put("time", System.currentTimeMillis()).put("useridentifier", userId).put("deviceid", deviceId);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getEvent_id() {
		return event_id;
	}

	public JSONObject toJSON() {
		return json;
	}
}
