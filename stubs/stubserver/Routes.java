// Stands in for the app's backend, which can't be had here (see StubServer): not part of the app.
package stubserver;

import static stubserver.Store.arr;
import static stubserver.Store.b;
import static stubserver.Store.i;
import static stubserver.Store.ids;
import static stubserver.Store.o;
import static stubserver.Store.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's backend: one request to the API (/v3/..., /v2/articles) or to an HTML page
 * (/pages/...), answered from the Store. API routes return the data of the {status, code, data}
 * wrapper or throw Fail; the caller is the user of the _token query parameter. Made per request and
 * run with the store locked.
 */
class Routes {
	/** A refused request: HTTP 200 with this code, the message as status and no data. */
	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** Collection and share categories of /users/{id}/{cat}/... and the tables they name. */
	private static final Map<String, String> CATS = new HashMap<String, String>();
	static {
		for (String c : new String[] { "articles", "devices", "imgs", "campaigns" }) {
			CATS.put(c, c);
		}
		CATS.put("forum_threads", "threads");
	}

	private final Store st;
	private final String method;
	private final Map<String, String> q;
	private final byte[] body;
	private final String contentType;
	private final String base;
	private final JsonObject me;
	private String[] seg;
	private List<String> args;

	Routes(Store st, String method, Map<String, String> q, byte[] body, String contentType, String base) {
		this.st = st;
		this.method = method;
		this.q = q;
		this.body = body;
		this.contentType = contentType;
		this.base = base;
		String token = q.get("_token");
		this.me = token == null ? null : st.get("users", st.tokens.get(token));
	}

	// ---- request helpers ----

	private boolean is(String m, String pattern) {
		String[] p = pattern.split("/");
		if (!m.equals(method) || p.length != seg.length) {
			return false;
		}
		List<String> a = new ArrayList<String>();
		for (int k = 0; k < p.length; k++) {
			if (p[k].equals("*")) {
				a.add(seg[k]);
			} else if (!p[k].equals(seg[k])) {
				return false;
			}
		}
		args = a;
		return true;
	}

	private String arg(int k) {
		return args.get(k);
	}

	/** A user id argument, "me" being the caller. */
	private String uid(int k) {
		return "me".equals(arg(k)) ? s(me(), "id") : arg(k);
	}

	/** A query parameter, null when missing or empty. */
	private String p(String k) {
		String v = q.get(k);
		return v == null || v.isEmpty() ? null : v;
	}

	private int num(String k, int dft) {
		return p(k) == null ? dft : Integer.parseInt(p(k));
	}

	private JsonObject json() {
		return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
	}

	private JsonObject me() {
		if (me == null) {
			throw new Fail(401, "请先登录");
		}
		return me;
	}

	private JsonObject must(String table, String id) {
		JsonObject x = st.get(table, id);
		if (x == null) {
			throw new Fail(404, "内容不存在或已删除");
		}
		return x;
	}

	private String abs(String url) {
		return url != null && url.startsWith("/") ? base + url : url;
	}

	private JsonObject page(List<JsonObject> rows, Function<JsonObject, JsonElement> render) {
		int off = num("offset", 0), lim = num("limit", 20);
		JsonArray r = new JsonArray();
		for (int k = off; k < rows.size() && k < off + lim; k++) {
			r.add(render.apply(rows.get(k)));
		}
		return o("limit", lim, "offset", off, "count", r.size(), "total", rows.size(), "results", r);
	}

	/** The records of a table passing the tag, user, status, type, sale, brand and q parameters, newest first. */
	private List<JsonObject> filter(String table, String... textKeys) {
		List<JsonObject> r = new ArrayList<JsonObject>();
		for (JsonObject x : st.list(table)) {
			if (keep(x, textKeys)) {
				r.add(x);
			}
		}
		Collections.reverse(r);
		sort(r, "createdOn", true);
		return r;
	}

	private boolean keep(JsonObject x, String... textKeys) {
		if (p("tag") != null && !ids(x.get("tags")).contains(p("tag"))
				|| p("user") != null && !p("user").equals(s(x, "user"))
				|| p("status") != null && !p("status").equals(s(x, "status"))
				|| p("type") != null && !p("type").equals(s(x, "type"))
				|| p("brand") != null && !p("brand").equals(s(x, "brand"))
				|| p("sale") != null && !p("sale").equals(s(x.getAsJsonObject("sales"), "status"))) {
			return false;
		}
		if (p("q") == null) {
			return true;
		}
		for (String k : textKeys) {
			String v = s(x, k);
			if (v != null && v.toLowerCase().contains(p("q").toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/** Stable sort on a field (a dotted path such as sales.price), numbers as numbers. */
	private static void sort(List<JsonObject> l, final String path, final boolean desc) {
		Collections.sort(l, new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				JsonElement x = val(a, path), y = val(b, path);
				int c = x == null || y == null ? (x == null ? 0 : 1) - (y == null ? 0 : 1)
						: x.getAsJsonPrimitive().isNumber() ? Double.compare(x.getAsDouble(), y.getAsDouble())
						: x.getAsString().compareTo(y.getAsString());
				return desc ? -c : c;
			}
		});
	}

	private static JsonElement val(JsonObject x, String path) {
		JsonElement e = x;
		for (String k : path.split("\\.")) {
			e = e != null && e.isJsonObject() ? e.getAsJsonObject().get(k) : null;
		}
		return e == null || e.isJsonNull() ? null : e;
	}

	private List<JsonObject> byIds(String table, List<String> idList) {
		List<JsonObject> r = new ArrayList<JsonObject>();
		for (String id : idList) {
			JsonObject x = st.get(table, id);
			if (x != null) {
				r.add(x);
			}
		}
		return r;
	}

	private List<JsonObject> fans(String userId) {
		List<JsonObject> r = new ArrayList<JsonObject>();
		for (JsonObject u : st.list("users")) {
			if (ids(u.get("subUsers")).contains(userId)) {
				r.add(u);
			}
		}
		return r;
	}

	private boolean mine(String key, String id) {
		return me != null && ids(me.get(key)).contains(id);
	}

	private boolean collected(String cat, JsonObject x) {
		return me != null && me.has("coll") && ids(me.getAsJsonObject("coll").get(cat)).contains(s(x, "id"));
	}

	private JsonArray coll(JsonObject u, String cat) {
		if (!u.has("coll")) {
			u.add("coll", new JsonObject());
		}
		return arr(u.getAsJsonObject("coll"), cat);
	}

	private void notify(String to, String text, String field, String id) {
		if (to != null && !to.equals(s(me, "id"))) {
			st.add("messages", o("to", to, "sender", s(me, "id"), "type", 2, "content", text, field, id));
		}
	}

	// ---- renderers (bean/prot30 field names) ----

	private JsonObject cnt(int n) {
		return o("count", n);
	}

	private JsonObject user(String id) {
		JsonObject u = st.get("users", id);
		return u == null ? null : o("id", id, "nickName", s(u, "nickName"), "avatar", s(u, "avatar"),
				"fans", cnt(fans(id).size()), "hasSub", mine("subUsers", id), "type", i(u, "type"),
				"score", i(u, "score"), "signature", s(u, "signature"));
	}

	private JsonObject userDetail(JsonObject u) {
		String id = s(u, "id");
		JsonObject d = user(id);
		int colls = 0;
		if (u.has("coll")) {
			for (Map.Entry<String, JsonElement> e : u.getAsJsonObject("coll").entrySet()) {
				colls += e.getValue().getAsJsonArray().size();
			}
		}
		int score = i(u, "score"), level = score / 100 + 1;
		for (String k : new String[] { "email", "birth", "phone", "name" }) {
			d.addProperty(k, s(u, k));
		}
		d.addProperty("gender", i(u, "gender"));
		d.add("subs", cnt(arr(u, "subTags").size() + arr(u, "subUsers").size()));
		d.add("articles", cnt(filterBy("articles", "user", id).size()));
		d.add("imgs", cnt(filterBy("imgs", "user", id).size()));
		d.add("forumThreads", cnt(filterBy("threads", "user", id).size()));
		d.add("collections", cnt(colls));
		d.add("msgs", cnt(filterBy("messages", "to", id).size()));
		d.add("campaigns", cnt(filterBy("regs", "user", id).size()));
		d.add("level", o("current", level, "currentLevelScore", (level - 1) * 100, "nextLevelScore", level * 100 - score, "score", score));
		return d;
	}

	private JsonObject attitudes(JsonObject x) {
		return o("count", o("like", i(x, "like"), "unlike", i(x, "unlike")), "items", new JsonArray(), "score", i(x, "score"));
	}

	private JsonObject article(JsonObject a) {
		return o("id", s(a, "id"), "title", s(a, "title"), "coverfigure", s(a, "coverfigure"), "attitudes", attitudes(a),
				"user", user(s(a, "user")), "isCollected", collected("articles", a), "android", o("videoCnt", i(a, "videoCnt")));
	}

	private JsonObject articleShare(JsonObject a) {
		JsonObject r = article(a);
		r.remove("android");
		r.add("comments", cnt(comments("articles", a, 1).size()));
		r.add("android", o("apps", apps(a), "content", o("head", o("img", s(a, "coverfigure"), "p", s(a, "p")))));
		return r;
	}

	private JsonObject apps(JsonObject x) {
		JsonArray r = new JsonArray();
		for (JsonObject a : byIds("apps", ids(x.get("apps")))) {
			r.add(app(a));
		}
		return o("android", r);
	}

	private JsonObject app(JsonObject a) {
		JsonObject r = new JsonObject();
		for (String k : new String[] { "id", "name", "icon", "apkUrl", "size", "desc", "cat", "packageName", "securityLevel" }) {
			if (a.has(k)) {
				r.add(k, a.get(k));
			}
		}
		return r;
	}

	private JsonObject product(JsonObject d) {
		if (d == null) {
			return null;
		}
		JsonObject sales = d.getAsJsonObject("sales").deepCopy();
		for (JsonElement ad : arr(sales, "address")) {
			ad.getAsJsonObject().addProperty("url", abs(s(ad.getAsJsonObject(), "url")));
		}
		return o("id", s(d, "id"), "name", s(d, "name"), "coverfigure", s(d, "coverfigure"), "icon", s(d, "icon"),
				"isCollected", collected("devices", d), "sales", sales);
	}

	private JsonArray products(JsonObject x) {
		JsonArray r = new JsonArray();
		for (JsonObject d : byIds("devices", ids(x.get("smartDevices")))) {
			r.add(product(d));
		}
		return r;
	}

	private JsonObject issuePic(JsonObject p) {
		return o("id", s(p, "id"), "user", user(s(p, "user")), "content", s(p, "content"), "coverfigure", s(p, "coverfigure"),
				"apps", apps(p), "comments", cnt(comments("imgs", p, 0).size()), "smartDevices", products(p),
				"hasSub", mine("subUsers", s(p, "user")));
	}

	private JsonObject subject(JsonObject t) {
		JsonObject u = st.get("users", s(t, "user"));
		return o("id", s(t, "id"), "title", s(t, "title"), "isCollected", collected("forum_threads", t),
				"reply", cnt(comments("threads", t, 0).size()),
				"content", o("user", s(u, "nickName"), "p", s(t, "p"), "img", s(t, "img")), "user", user(s(t, "user")),
				"smartDevices", products(t), "apps", apps(t), "top", b(t, "top"), "essence", b(t, "essence"));
	}

	/** An article comment, a mistake report, a picture-post comment or a topic reply. */
	private JsonObject comment(JsonObject c) {
		return o("id", s(c, "id"), "user", user(s(c, "user")), "createdOn", s(c, "createdOn"), "attitudes", attitudes(c),
				"content", content(c), "type", i(c, "type"), "status", i(c, "status"), "favCnt", i(c, "like"));
	}

	/** Text and picture of a comment with the comment it answers quoted, floor under floor. */
	private JsonObject content(JsonObject c) {
		if (c == null) {
			return null;
		}
		JsonObject u = st.get("users", s(c, "user"));
		return o("user", s(u, "nickName"), "p", s(c, "p"), "img", s(c, "img"), "quote", content(st.get("comments", s(c, "replyTo"))));
	}

	/** Comments on a record, of one type (0 = any), newest first. */
	private List<JsonObject> comments(String table, JsonObject x, int type) {
		List<JsonObject> r = new ArrayList<JsonObject>();
		for (JsonObject c : st.list("comments")) {
			if ((table + ":" + s(x, "id")).equals(s(c, "on")) && (type == 0 || i(c, "type") == type)) {
				r.add(c);
			}
		}
		Collections.reverse(r);
		sort(r, "createdOn", true);
		return r;
	}

	private JsonObject campaign(JsonObject c) {
		String id = s(c, "id");
		boolean reg = false;
		for (JsonObject r : st.list("regs")) {
			reg |= me != null && id.equals(s(r, "campaign")) && s(me, "id").equals(s(r, "user"));
		}
		return o("id", id, "name", s(c, "name"), "url", abs(s(c, "url")), "coverfigure", s(c, "coverfigure"),
				"whetherReg", reg, "status", i(c, "status"), "reg", o("count", filterBy("regs", "campaign", id).size(), "status", reg ? 1 : 0));
	}

	private JsonObject tag(JsonObject t) {
		List<JsonObject> newest = new ArrayList<JsonObject>();
		for (JsonObject a : st.list("articles")) {
			if (ids(a.get("tags")).contains(s(t, "id")) && i(a, "status") == 1) {
				newest.add(a);
			}
		}
		sort(newest, "createdOn", true);
		return o("id", s(t, "id"), "name", s(t, "name"), "icon", s(t, "icon"), "idx", i(t, "idx"),
				"hasSub", mine("subTags", s(t, "id")), "beSub", b(t, "beSub"), "newestArticle", newest.isEmpty() ? null : article(newest.get(0)));
	}

	private JsonObject carousel(JsonObject c) {
		JsonObject a = st.get("articles", s(c, "article"));
		return o("idx", i(c, "idx"), "type", i(c, "type"), "name", s(c, "name"), "url", abs(s(c, "url")),
				"coverfigure", s(c, "coverfigure"), "article", a == null ? null : article(a), "smartDevice", product(st.get("devices", s(c, "smartDevice"))));
	}

	private JsonObject message(JsonObject m) {
		return o("createdOn", s(m, "createdOn"), "sender", user(s(m, "sender")), "type", i(m, "type"), "content", s(m, "content"),
				"article", s(m, "article"), "smartDevice", s(m, "smartDevice"), "sharedImg", s(m, "sharedImg"),
				"campaign", s(m, "campaign"), "forumThread", s(m, "forumThread"));
	}

	private JsonElement render(String table, JsonObject x) {
		return table.equals("articles") ? article(x) : table.equals("devices") ? product(x) : table.equals("threads") ? subject(x)
				: table.equals("imgs") ? issuePic(x) : campaign(x);
	}

	// ---- API ----

	/** Answers /v3/... or /v2/...: the data of the wrapper (null for a plain Ok). */
	JsonElement api(String path) {
		seg = path.substring(1).split("/");
		if (seg[0].equals("v2")) {
			if (is("POST", "v2/articles")) {
				return postArticleV2();
			}
			throw new Fail(404, "没有这个接口");
		}
		seg = Arrays.copyOfRange(seg, 1, seg.length);
		if (is("GET", "client/android/config")) {
			return st.db.get("config");
		} else if (is("GET", "client/android/upgrade")) {
			return st.db.get("upgrade");
		} else if (is("POST", "upload/img")) {
			me();
			if (body.length == 0) {
				throw new Fail(400, "没有收到图片");
			}
			return o("url", upload(body, contentType == null ? "png" : contentType.replaceAll("^image/|;.*$", "")));
		}
		if (seg[0].equals("users")) {
			return users();
		} else if (seg[0].equals("articles")) {
			return articles();
		} else if (seg[0].equals("imgs")) {
			return imgs();
		} else if (seg[0].equals("devices")) {
			return devices();
		} else if (seg[0].equals("forums")) {
			return forums();
		} else if (seg[0].equals("campaigns")) {
			return campaigns();
		} else if (seg[0].equals("apps")) {
			return apps();
		}
		throw new Fail(404, "没有这个接口");
	}

	private String upload(byte[] data, String ext) {
		String path = "upload/" + st.newId() + "." + ext;
		st.files.put(path, data);
		return path;
	}

	private JsonElement users() {
		if (is("POST", "users/register")) {
			JsonObject in = json();
			if (i(in, "cat") == 0) {
				JsonObject u = newUser(o("name", "", "type", 1));
				u.addProperty("nickName", "游客" + s(u, "id"));
				return token(u);
			} else {
				String name = s(in, "name");
				if (name == null || name.isEmpty()) {
					throw new Fail(400, "请输入用户名");
				}
				for (JsonObject x : st.list("users")) {
					if (name.equals(s(x, "name"))) {
						throw new Fail(409, "用户名已被注册");
					}
				}
				String nick = s(in, "nickName");
				return token(newUser(o("name", name, "password", s(in, "password"), "nickName", nick == null || nick.isEmpty() ? name : nick, "type", 2)));
			}
		} else if (is("POST", "users/login")) {
			JsonObject in = json();
			int cat = i(in, "cat");
			String name = s(in, "name");
			for (JsonObject u : st.list("users")) {
				if (cat == 1 && name != null && !name.isEmpty() && name.equals(s(u, "name")) && String.valueOf(s(in, "password")).equals(s(u, "password"))
						|| cat > 1 && (cat + ":" + name).equals(s(u, "sns"))) {
					return token(u);
				}
			}
			if (cat == 1 || name == null || name.isEmpty()) {
				throw new Fail(401, "用户名或密码错误");
			}
			// first sign-in through a social account makes its member
			return token(newUser(o("name", "", "sns", cat + ":" + name, "nickName", name, "type", 2)));
		} else if (is("POST", "users/me")) {
			JsonObject in = json();
			for (String k : new String[] { "nickName", "signature", "birth", "gender", "email", "phone", "avatar" }) {
				if (in.has(k) && !in.get(k).isJsonNull()) {
					me().add(k, in.get(k));
				}
			}
			return null;
		} else if (is("GET", "users/me/messages")) {
			return page(filterBy("messages", "to", s(me(), "id")), this::message);
		} else if (is("DELETE", "users/me/messages")) {
			st.remove("messages", "to", s(me(), "id"));
			return null;
		} else if (is("POST", "users/me/feedback")) {
			st.add("feedback", o("user", s(me(), "id"), "content", s(json(), "content")));
			return null;
		} else if (is("POST", "users/me/*/collections") || is("DELETE", "users/me/*/collections")) {
			String table = CATS.get(arg(0));
			if (table == null) {
				throw new Fail(404, "没有这个接口");
			}
			JsonArray c = coll(me(), arg(0));
			JsonPrimitive id = new JsonPrimitive(s(must(table, p("id")), "id"));
			c.remove(id);
			if (method.equals("POST")) {
				c.add(id);
			}
			return null;
		} else if (is("POST", "users/me/*/share")) {
			must(CATS.get(arg(0)) == null ? "articles" : CATS.get(arg(0)), p("id"));
			st.add("shares", o("user", s(me(), "id"), "cat", arg(0), "obj", p("id"), "channel", p("channel")));
			return null;
		} else if (is("POST", "users/me/subscribes") || is("DELETE", "users/me/subscribes")) {
			subscribe("tags", "subTags", p("tags"));
			subscribe("users", "subUsers", p("users"));
			return null;
		} else if (is("GET", "users")) {
			List<JsonObject> rows;
			if (p("user") != null) {
				rows = fans(p("user"));
			} else {
				rows = new ArrayList<JsonObject>();
				for (JsonObject u : st.list("users")) {
					String nick = s(u, "nickName");
					if (i(u, "type") > 1 && (p("tag") == null || ids(u.get("tags")).contains(p("tag")))
							&& (p("q") == null || nick != null && nick.toLowerCase().contains(p("q").toLowerCase()))) {
						rows.add(u);
					}
				}
				sort(rows, "score", true);
			}
			return page(rows, x -> user(s(x, "id")));
		} else if (is("GET", "users/*")) {
			return userDetail(must("users", uid(0)));
		}
		if (!method.equals("GET") || seg.length < 3) {
			throw new Fail(404, "没有这个接口");
		}
		final JsonObject u = must("users", "me".equals(seg[1]) ? s(me(), "id") : seg[1]);
		if (is("GET", "users/*/campaigns")) {
			List<String> regs = new ArrayList<String>();
			for (JsonObject r : filterBy("regs", "user", s(u, "id"))) {
				regs.add(s(r, "campaign"));
			}
			return page(byIds("campaigns", regs), this::campaign);
		} else if (is("GET", "users/*/*/collections") && CATS.containsKey(arg(1))) {
			final String table = CATS.get(arg(1));
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonObject x : byIds(table, ids(coll(u, arg(1))))) {
				if (keep(x)) {
					rows.add(x);
				}
			}
			Collections.reverse(rows);
			return page(rows, x -> render(table, x));
		} else if (is("GET", "users/*/subscribes/users")) {
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonObject x : byIds("users", ids(u.get("subUsers")))) {
				if (p("q") == null || String.valueOf(s(x, "nickName")).toLowerCase().contains(p("q").toLowerCase())) {
					rows.add(x);
				}
			}
			return page(rows, x -> user(s(x, "id")));
		} else if (is("GET", "users/*/subscribes/tags")) {
			return page(byIds("tags", ids(u.get("subTags"))), this::tag);
		} else if (is("GET", "users/*/subscribes")) {
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonObject a : filter("articles", "title")) {
				boolean byTag = false;
				for (String t : ids(a.get("tags"))) {
					byTag |= ids(u.get("subTags")).contains(t);
				}
				if (i(a, "status") == 1 && (byTag || ids(u.get("subUsers")).contains(s(a, "user")))) {
					rows.add(a);
				}
			}
			return page(rows, this::article);
		}
		throw new Fail(404, "没有这个接口");
	}

	/** A new user, who gets the seed's messages addressed to "new". */
	private JsonObject newUser(JsonObject u) {
		st.add("users", u);
		for (JsonObject m : st.list("messages")) {
			if ("new".equals(s(m, "to"))) {
				st.add("messages", o("to", s(u, "id"), "type", i(m, "type"), "content", s(m, "content"), "sender", s(m, "sender")));
			}
		}
		return u;
	}

	private JsonObject token(JsonObject u) {
		String token = UUID.randomUUID().toString().replace("-", "");
		st.tokens.put(token, s(u, "id"));
		return o("id", s(u, "id"), "token", token);
	}

	private List<JsonObject> filterBy(String table, String key, String value) {
		List<JsonObject> r = new ArrayList<JsonObject>();
		for (JsonObject x : st.list(table)) {
			if (value.equals(s(x, key))) {
				r.add(x);
			}
		}
		Collections.reverse(r);
		sort(r, "createdOn", true);
		return r;
	}

	/** Adds (POST) or removes (DELETE) the comma-separated ids to the caller's subscriptions. */
	private void subscribe(String table, String key, String idList) {
		if (idList == null) {
			return;
		}
		JsonArray subs = arr(me(), key);
		for (String id : idList.split(",")) {
			JsonPrimitive e = new JsonPrimitive(s(must(table, id), "id"));
			if (table.equals("users") && id.equals(s(me, "id"))) {
				throw new Fail(400, "不能订阅自己");
			}
			subs.remove(e);
			if (method.equals("POST")) {
				subs.add(e);
				if (table.equals("users")) {
					notify(id, s(me, "nickName") + " 订阅了你", "article", null);
				}
			}
		}
	}

	private JsonElement articles() {
		if (is("GET", "articles")) {
			return page(filter("articles", "title", "p"), this::article);
		} else if (is("GET", "articles/tags")) {
			List<JsonObject> rows = new ArrayList<JsonObject>();
			for (JsonObject t : st.list("tags")) {
				if ((!"true".equals(p("be_sub")) || b(t, "beSub")) && (p("q") == null || s(t, "name").contains(p("q")))) {
					rows.add(t);
				}
			}
			sort(rows, "idx", false);
			return page(rows, this::tag);
		} else if (is("GET", "articles/carousel")) {
			return carousels("articles");
		} else if (is("POST", "articles/comments/*/attitude")) {
			return attitude();
		} else if (is("GET", "articles/*/shared")) {
			return articleShare(must("articles", arg(0)));
		} else if (is("GET", "articles/*")) {
			return article(must("articles", arg(0)));
		} else if (is("DELETE", "articles/*")) {
			return delete("articles", arg(0));
		} else if (is("GET", "articles/*/comments")) {
			return page(comments("articles", must("articles", arg(0)), num("type", 0)), this::comment);
		} else if (is("POST", "articles/*/comments")) {
			JsonObject in = json();
			return addComment("articles", arg(0), in, i(in, "type") == 0 ? 1 : i(in, "type"), "article");
		}
		throw new Fail(404, "没有这个接口");
	}

	private JsonElement carousels(String place) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject c : st.list("carousels")) {
			if (place.equals(s(c, "place")) && (p("tag") == null || p("tag").equals(s(c, "tag")))) {
				rows.add(c);
			}
		}
		sort(rows, "idx", false);
		return page(rows, this::carousel);
	}

	private JsonElement attitude() {
		JsonObject c = must("comments", arg(0));
		String att = String.valueOf(p("att"));
		if (!att.equals("1") && !att.equals("-1")) {
			throw new Fail(400, "att 只能是 1 或 -1");
		}
		String k = att.equals("1") ? "like" : "unlike";
		c.addProperty(k, i(c, k) + 1);
		return null;
	}

	/** Deletes the caller's own article, picture post or topic with its comments. */
	private JsonElement delete(String table, String id) {
		JsonObject x = must(table, id);
		if (!s(me(), "id").equals(s(x, "user"))) {
			throw new Fail(403, "只能删除自己发布的内容");
		}
		st.remove(table, "id", id);
		st.remove("comments", "on", table + ":" + id);
		return null;
	}

	private JsonElement addComment(String table, String id, JsonObject in, int type, String msgField) {
		JsonObject x = must(table, id);
		String text = s(in, "content");
		if (text == null || text.trim().isEmpty()) {
			throw new Fail(400, "内容不能为空");
		}
		String replyTo = s(in, "replyTo");
		JsonObject quoted = replyTo == null ? null : must("comments", replyTo);
		st.add("comments", o("on", table + ":" + id, "user", s(me(), "id"), "type", type, "p", text, "img", s(in, "img"),
				"replyTo", replyTo, "like", 0, "unlike", 0, "status", 1));
		notify(quoted != null ? s(quoted, "user") : s(x, "user"), s(me, "nickName") + " 回复了你：" + text, msgField, id);
		return null;
	}

	private JsonElement imgs() {
		if (is("GET", "imgs")) {
			return page(filter("imgs", "content"), this::issuePic);
		} else if (is("POST", "imgs")) {
			JsonObject in = json();
			if (s(in, "coverfigure") == null) {
				throw new Fail(400, "请先上传图片");
			}
			JsonArray tags = new JsonArray();
			for (JsonElement ch : st.db.getAsJsonObject("config").getAsJsonObject("nav").getAsJsonArray("yidu")) {
				if (i(ch.getAsJsonObject(), "type") == 2) {
					tags.add(s(ch.getAsJsonObject(), "tagId"));
				}
			}
			JsonObject apps = in.has("apps") && in.get("apps").isJsonObject() ? in.getAsJsonObject("apps") : new JsonObject();
			JsonObject x = st.add("imgs", o("user", s(me(), "id"), "content", s(in, "content"), "coverfigure", s(in, "coverfigure"),
					"tags", tags, "apps", apps.get("android"), "smartDevices", in.get("smartDevices")));
			return o("id", s(x, "id"));
		} else if (is("POST", "imgs/comments/*/attitude")) {
			return attitude();
		} else if (is("GET", "imgs/*")) {
			return issuePic(must("imgs", arg(0)));
		} else if (is("DELETE", "imgs/*")) {
			return delete("imgs", arg(0));
		} else if (is("GET", "imgs/*/comments")) {
			return page(comments("imgs", must("imgs", arg(0)), 0), this::comment);
		} else if (is("POST", "imgs/*/comments")) {
			return addComment("imgs", arg(0), json(), 1, "sharedImg");
		}
		throw new Fail(404, "没有这个接口");
	}

	private JsonElement devices() {
		if (is("GET", "devices")) {
			List<JsonObject> rows = filter("devices", "name", "brand");
			String sort = p("sort");
			if (sort != null && !sort.equals("time")) {
				String key = sort.replace("-", "");
				sort(rows, key.equals("price") ? "sales.price" : key, sort.startsWith("-"));
			}
			return page(rows, this::product);
		} else if (is("GET", "devices/carousel")) {
			return carousels("devices");
		} else if (is("GET", "devices/*/shared")) {
			JsonObject d = must("devices", arg(0));
			JsonObject r = product(d);
			r.add("apps", apps(d));
			r.add("comments", cnt(comments("devices", d, 0).size()));
			return r;
		} else if (is("GET", "devices/*")) {
			return product(must("devices", arg(0)));
		} else if (is("POST", "devices/*/purchase")) {
			JsonObject in = json();
			st.add("purchases", o("device", s(must("devices", arg(0)), "id"), "user", s(me, "id"), "origin", i(in, "origin"), "objId", s(in, "objId")));
			return null;
		}
		throw new Fail(404, "没有这个接口");
	}

	private JsonElement forums() {
		if (is("GET", "forums/threads/*")) {
			return subject(must("threads", arg(0)));
		} else if (is("GET", "forums/threads/*/messages")) {
			return page(comments("threads", must("threads", arg(0)), num("type", 0)), this::comment);
		} else if (is("POST", "forums/threads/*/messages")) {
			return addComment("threads", arg(0), json(), 2, "forumThread");
		} else if (is("POST", "forums/messages/*/attitude")) {
			return attitude();
		} else if (is("GET", "forums/*")) {
			final String forum = s(must("forums", arg(0)), "id");
			List<JsonObject> rows = filter("threads", "title", "p");
			rows.removeIf(t -> !forum.equals(s(t, "forum")));
			sort(rows, "top", true);
			return page(rows, this::subject);
		} else if (is("POST", "forums/*/threads")) {
			JsonObject in = json();
			must("forums", arg(0));
			if (s(in, "title") == null || s(in, "title").trim().isEmpty()) {
				throw new Fail(400, "请输入标题");
			}
			JsonObject apps = in.has("apps") && in.get("apps").isJsonObject() ? in.getAsJsonObject("apps") : new JsonObject();
			JsonObject t = st.add("threads", o("forum", arg(0), "title", s(in, "title"), "user", s(me(), "id"), "p", s(in, "content"),
					"img", s(in, "img"), "apps", apps.get("android"), "smartDevices", in.get("smartDevices"), "top", false, "essence", false));
			return o("id", s(t, "id"));
		}
		throw new Fail(404, "没有这个接口");
	}

	private JsonElement campaigns() {
		if (is("GET", "campaigns")) {
			return page(filter("campaigns", "name"), this::campaign);
		} else if (is("GET", "campaigns/*")) {
			return campaign(must("campaigns", arg(0)));
		} else if (is("POST", "campaigns/*/registration")) {
			JsonObject c = campaign(must("campaigns", arg(0)));
			me();
			if (i(c, "status") == 3) {
				throw new Fail(400, "活动已结束");
			} else if (b(c, "whetherReg")) {
				throw new Fail(409, "您已报过名了");
			}
			st.add("regs", o("campaign", arg(0), "user", s(me, "id"), "phone", s(json(), "phone")));
			return null;
		}
		throw new Fail(404, "没有这个接口");
	}

	private JsonElement apps() {
		if (is("GET", "apps/android")) {
			return page(filter("apps", "name", "desc", "packageName"), this::app);
		} else if (is("GET", "apps/share/url")) {
			if (p("apps") == null) {
				throw new Fail(400, "没有应用");
			}
			JsonObject x = st.add("appShares", o("user", s(me, "id"), "apps", p("apps")));
			return o("share_url", abs("/pages/apps/shared.html?id=" + s(x, "id")), "apk_url", abs("/res/" + s(st.db.getAsJsonObject("config"), "apkUrl")));
		} else if (is("POST", "apps/android/*")) {
			JsonObject in = json();
			st.add("clicks", o("app", s(must("apps", arg(0)), "id"), "user", s(me, "id"), "cat", i(in, "cat"), "origin", i(in, "origin"), "objId", s(in, "objId")));
			return null;
		}
		throw new Fail(404, "没有这个接口");
	}

	/** The multipart article of /v2/articles: title, content, p1..pN, coverfigure (files) and androidAppIds "id|id". */
	private JsonElement postArticleV2() {
		me();
		Map<String, String> text = new HashMap<String, String>();
		Map<String, String> saved = new HashMap<String, String>();
		String boundary = contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		Pattern name = Pattern.compile("name=\"([^\"]*)\"(; filename=\"[^\"]*?(\\.\\w+)?\")?");
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary))) {
			int h = part.indexOf("\r\n\r\n");
			Matcher m = name.matcher(h < 0 ? "" : part.substring(0, h));
			if (!m.find()) {
				continue;
			}
			byte[] value = part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			if (m.group(2) != null) {
				saved.put(m.group(1), upload(value, m.group(3) == null ? "jpg" : m.group(3).substring(1)));
			} else {
				text.put(m.group(1), new String(value, StandardCharsets.UTF_8));
			}
		}
		if (text.get("title") == null) {
			throw new Fail(400, "请输入标题");
		}
		JsonArray pics = new JsonArray();
		for (int k = 1; saved.containsKey("p" + k); k++) {
			pics.add(saved.get("p" + k));
		}
		JsonArray apps = new JsonArray();
		for (String id : String.valueOf(text.get("androidAppIds")).split("\\|")) {
			if (st.get("apps", id) != null) {
				apps.add(id);
			}
		}
		String cover = saved.containsKey("coverfigure") ? saved.get("coverfigure") : pics.size() > 0 ? pics.get(0).getAsString() : null;
		JsonObject a = st.add("articles", o("title", text.get("title"), "p", text.get("content"), "coverfigure", cover, "pics", pics,
				"user", s(me, "id"), "tags", new JsonArray(), "apps", apps, "status", 1));
		return o("id", s(a, "id"));
	}

	// ---- HTML pages (/pages/...) ----

	/** The page at path (after /pages/), or null when there is none. */
	String page(String path) {
		JsonObject x;
		StringBuilder h = new StringBuilder();
		if (path.equals("articles/detail.html") && (x = st.get("articles", p("id"))) != null) {
			JsonObject u = user(s(x, "user"));
			h.append(img(s(x, "coverfigure"))).append("<p>").append(bridge("personalCallback", o("id", s(u, "id")), s(u, "nickName"))).append("</p>");
			h.append("<p>").append(esc(s(x, "p"))).append("</p>");
			for (JsonElement p : arr(x, "pics")) {
				h.append(img(p.getAsString()));
			}
			appLinks(h, x);
			h.append("<p>").append(bridge("commentCallback", o("articleId", s(x, "id")), "评论 (" + comments("articles", x, 1).size() + ")"));
			h.append(" ").append(bridge("modifyArticleCallback", o(), "找茬")).append("</p>");
			return html(s(x, "title"), h);
		} else if (path.equals("devices/detail.html") && (x = st.get("devices", p("id"))) != null) {
			JsonObject sales = product(x).getAsJsonObject("sales");
			h.append(img(s(x, "coverfigure"))).append("<p>¥").append(sales.get("price")).append(" · ")
					.append(new String[] { "", "未开售", "预售中", "在售" }[i(sales, "status") % 4]).append("</p>");
			for (JsonElement ad : arr(sales, "address")) {
				h.append("<p>").append(bridge("productCallback", o("url", s(ad.getAsJsonObject(), "url")), s(ad.getAsJsonObject(), "name"))).append("</p>");
			}
			appLinks(h, x);
			return html(s(x, "name"), h);
		} else if (path.equals("shared_imgs/detail.html") && (x = st.get("imgs", p("id"))) != null) {
			h.append(img(s(x, "coverfigure"))).append("<p>").append(esc(s(user(s(x, "user")), "nickName"))).append("：")
					.append(esc(s(x, "content"))).append("</p>");
			appLinks(h, x);
			return html("晒图", h);
		} else if (path.equals("campaigns/detail.html") && (x = st.get("campaigns", p("id"))) != null) {
			JsonObject c = campaign(x);
			h.append(img(s(x, "coverfigure"))).append("<p>").append(esc(s(x, "desc"))).append("</p><p>")
					.append(i(c, "status") == 3 ? "已结束" : i(c, "status") == 2 ? "进行中" : "未开始")
					.append(" · 已报名 ").append(c.getAsJsonObject("reg").get("count")).append(" 人</p>");
			return html(s(x, "name"), h);
		} else if (path.equals("yidumi/score.html")) {
			x = p("userid") != null ? st.get("users", p("userid")) : me;
			if (x != null) {
				JsonObject level = userDetail(x).getAsJsonObject("level");
				h.append("<p>").append(esc(s(x, "nickName"))).append(" · LV").append(level.get("current")).append("</p><p>积分 ")
						.append(level.get("score")).append(" / 下一级 ").append(level.get("nextLevelScore")).append("</p>");
			}
			return html("我的积分", h.append("<p>每 100 积分升一级。</p>"));
		} else if (path.equals("apps/shared.html") && (x = st.get("appShares", p("id"))) != null) {
			for (String item : s(x, "apps").split("\\|")) {
				String pkg = item.split(",")[0];
				JsonObject known = null;
				for (JsonObject a : st.list("apps")) {
					known = pkg.equals(s(a, "packageName")) ? a : known;
				}
				h.append("<p>").append(known == null ? esc(pkg) : "<a href=\"/res/" + esc(s(known, "apkUrl")) + "\">" + esc(s(known, "name")) + "</a>").append("</p>");
			}
			return html("我在用的应用", h);
		}
		return null;
	}

	private void appLinks(StringBuilder h, JsonObject x) {
		for (JsonElement e : apps(x).getAsJsonArray("android")) {
			JsonObject a = e.getAsJsonObject();
			h.append("<p>").append(img(s(a, "icon"))).append(bridge("appDownload", o("id", s(a, "id"), "apkUrl", abs("/res/" + s(a, "apkUrl"))),
					"下载 " + s(a, "name"))).append("</p>");
		}
	}

	/** A link calling the app's JavaScript bridge with a JSON string, as the real pages do. */
	private static String bridge(String fn, JsonObject arg, String label) {
		return "<a href=\"#\" onclick=\"WebViewJavascriptBridge." + fn + "(" + esc(Store.GSON.toJson(arg.toString())) + ");return false\">" + esc(label) + "</a>";
	}

	private static String img(String path) {
		return path == null ? "" : "<img src=\"/res/" + esc(path) + "\" style=\"max-width:100%\">";
	}

	private static String html(String title, StringBuilder body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title)
				+ "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
