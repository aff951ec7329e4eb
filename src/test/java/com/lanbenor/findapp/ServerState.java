package com.lanbenor.findapp;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Reads (and, to set a test up, changes) what the stand-in server stores, through its routes as the app's current user. */
public class ServerState {

	/** GET of an API path: the data of the reply. */
	public static JsonObject get(String path) throws Exception {
		return call("GET", path, null);
	}

	/** POST of a JSON body to an API path: the data of the reply. */
	public static JsonObject post(String path, String json) throws Exception {
		return call("POST", path, json);
	}

	private static JsonObject call(String method, String path, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppRun.PORT + path
				+ (path.contains("?") ? "&" : "?") + "_token=" + GlobalConstants.device_token).openConnection();
		c.setRequestMethod(method);
		if (json != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			JsonObject reply = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			assertEquals(reply.toString(), 200, reply.get("code").getAsInt());
			return reply.get("data").isJsonNull() ? null : reply.getAsJsonObject("data");
		}
	}
}
