// Stands in for the app's backend, which can't be had here (see StubServer): not part of the app.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/**
 * Stands in for the app's backend: the in-memory data of the stand-in server. The records (users,
 * tags, apps, articles, devices, forums, threads, comments, campaigns, imgs, carousels, messages)
 * are loaded from stubs/seed.json at start; the pictures and APK files the seed names are made here.
 * Callers lock the store while they read or change it.
 */
class Store {
	static final Gson GSON = new Gson();
	static final String[] TABLES = { "users", "tags", "apps", "articles", "devices", "forums", "threads", "comments",
			"campaigns", "imgs", "carousels", "messages", "regs", "feedback", "shares", "clicks", "purchases", "appShares" };

	final JsonObject db;
	final Map<String, String> tokens = new HashMap<String, String>();
	final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private int nextId = 1000;

	Store() throws IOException {
		InputStream in = openSeed();
		try {
			db = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		} finally {
			in.close();
		}
		for (String t : TABLES) {
			if (!db.has(t)) {
				db.add(t, new JsonArray());
			}
		}
		makeFiles(db);
		for (JsonObject a : list("apps")) {
			a.addProperty("size", files.get(s(a, "apkUrl")).length);
		}
	}

	private static InputStream openSeed() throws IOException {
		File f = new File("stubs/seed.json");
		if (f.exists()) {
			return new FileInputStream(f);
		}
		InputStream in = Store.class.getResourceAsStream("/seed.json");
		if (in == null) {
			throw new IOException("stubs/seed.json not found (working directory or class path)");
		}
		return in;
	}

	// ---- records ----

	List<JsonObject> list(String table) {
		List<JsonObject> r = new ArrayList<JsonObject>();
		for (JsonElement e : db.getAsJsonArray(table)) {
			r.add(e.getAsJsonObject());
		}
		return r;
	}

	JsonObject get(String table, String id) {
		if (id == null) {
			return null;
		}
		for (JsonElement e : db.getAsJsonArray(table)) {
			if (id.equals(s(e.getAsJsonObject(), "id"))) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** Adds a record with a fresh id and the current time as createdOn. */
	JsonObject add(String table, JsonObject rec) {
		rec.addProperty("id", newId());
		rec.addProperty("createdOn", now());
		db.getAsJsonArray(table).add(rec);
		return rec;
	}

	/** Removes the records whose field key equals value; returns how many went. */
	int remove(String table, String key, String value) {
		int n = 0;
		for (Iterator<JsonElement> it = db.getAsJsonArray(table).iterator(); it.hasNext();) {
			if (value.equals(s(it.next().getAsJsonObject(), key))) {
				it.remove();
				n++;
			}
		}
		return n;
	}

	String newId() {
		return String.valueOf(nextId++);
	}

	static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	// ---- field helpers ----

	static String s(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	static int i(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? 0 : e.getAsInt();
	}

	static boolean b(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e != null && !e.isJsonNull() && e.getAsBoolean();
	}

	/** The array under k, made empty when missing. */
	static JsonArray arr(JsonObject o, String k) {
		JsonElement e = o.get(k);
		if (e == null || !e.isJsonArray()) {
			e = new JsonArray();
			o.add(k, e);
		}
		return e.getAsJsonArray();
	}

	/** The strings of an array (or none for a missing one). */
	static List<String> ids(JsonElement e) {
		List<String> r = new ArrayList<String>();
		if (e != null && e.isJsonArray()) {
			for (JsonElement x : e.getAsJsonArray()) {
				r.add(x.getAsString());
			}
		}
		return r;
	}

	static JsonObject o(Object... kv) {
		JsonObject j = new JsonObject();
		for (int k = 0; k + 1 < kv.length; k += 2) {
			Object v = kv[k + 1];
			j.add((String) kv[k], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
		}
		return j;
	}

	// ---- files served by the image host ----

	/** Makes a picture or an APK for every relative path of the seed ending in .png, .jpg or .apk. */
	private void makeFiles(JsonElement e) throws IOException {
		if (e.isJsonObject()) {
			for (Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
				makeFiles(x.getValue());
			}
		} else if (e.isJsonArray()) {
			for (JsonElement x : e.getAsJsonArray()) {
				makeFiles(x);
			}
		} else if (e.isJsonPrimitive()) {
			String p = e.getAsString();
			if (p.matches("[\\w/.-]+\\.(png|jpg|apk)") && !files.containsKey(p)) {
				files.put(p, p.endsWith(".apk") ? apk(p) : picture(p));
			}
		}
	}

	/** A picture in a colour taken from its path: square for icons and avatars, tall for the cover. */
	private static byte[] picture(String path) throws IOException {
		boolean square = path.contains("icon") || path.contains("avatar");
		int w = square ? 96 : 480, h = square ? 96 : path.contains("cover") ? 800 : 270;
		int rgb = path.hashCode() & 0xffffff;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, (x + y) / 24 % 2 == 0 ? rgb : rgb ^ 0x303030);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, path.endsWith(".jpg") ? "jpg" : "png", out);
		return out.toByteArray();
	}

	/** A small valid zip laid out like an APK, some 64 KB so that a download shows progress. */
	private static byte[] apk(String path) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
		zip.write(("<manifest>stand-in package " + path + "</manifest>").getBytes(StandardCharsets.UTF_8));
		zip.putNextEntry(new ZipEntry("classes.dex"));
		byte[] filler = new byte[64 * 1024];
		new Random(path.hashCode()).nextBytes(filler);
		zip.write(filler);
		zip.close();
		return out.toByteArray();
	}
}
