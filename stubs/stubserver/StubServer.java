// Stands in for the app's backend, which can't be had here (see StubServer): not part of the app.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's backend, which can't be had here: one loopback HTTP server holding its
 * data in memory (Store, seeded from stubs/seed.json) and serving
 * <ul>
 * <li>the API under /v3/... and the multipart POST /v2/articles (Routes), as {status:"Ok", code:200, data};</li>
 * <li>the image host under /res/&lt;path&gt;: the seed's pictures and APKs and uploaded images, with Range requests;</li>
 * <li>the HTML pages shown in WebViews under /pages/&lt;path&gt;;</li>
 * <li>the analytics base /stat, which just answers 200.</li>
 * </ul>
 * Standalone: {@code java stubserver.StubServer [port]} (18080 by default); in-process:
 * {@code StubServer.start(port)} ... {@code stop()}. Plain JDK classes only, so it also runs under Robolectric.
 */
public class StubServer {
	public static final int DEFAULT_PORT = 18080;
	private static final Gson WIRE = new GsonBuilder().serializeNulls().create();
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

	private final Store store;
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private boolean log;

	private StubServer(int port) throws IOException {
		store = new Store();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		HttpHandler api = new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				api(x);
			}
		};
		http.createContext("/v3/", api);
		http.createContext("/v2/", api);
		http.createContext("/res/", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				res(x);
			}
		});
		http.createContext("/pages/", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				pages(x);
			}
		});
		http.createContext("/stat", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				readAll(x.getRequestBody());
				send(x, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
			}
		});
		http.setExecutor(pool);
	}

	/** Starts a server on 127.0.0.1:port with a fresh store from the seed. */
	public static StubServer start(int port) throws IOException {
		StubServer s = new StubServer(port);
		s.http.start();
		return s;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		s.log = true;
		System.out.println("stand-in backend on http://127.0.0.1:" + s.getPort() + " (API /v3, images /res, pages /pages)");
	}

	private void api(HttpExchange x) throws IOException {
		Map<String, String> q = query(x.getRequestURI().getRawQuery());
		byte[] body = readAll(x.getRequestBody());
		String type = x.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			q.putAll(query(new String(body, StandardCharsets.UTF_8)));
		}
		JsonObject out = new JsonObject();
		String json;
		synchronized (store) {
			try {
				JsonElement data = routes(x, q, body, type).api(x.getRequestURI().getPath());
				out.addProperty("status", "Ok");
				out.addProperty("code", 200);
				out.add("data", data);
			} catch (Routes.Fail f) {
				out.addProperty("status", f.getMessage());
				out.addProperty("code", f.code);
				out.add("data", null);
			} catch (RuntimeException e) {
				out.addProperty("status", "请求有误：" + e);
				out.addProperty("code", 500);
				out.add("data", null);
			}
			json = WIRE.toJson(out);
		}
		if (log) {
			System.out.println(x.getRequestMethod() + " " + x.getRequestURI() + " -> " + out.get("code") + " " + out.get("status").getAsString());
		}
		send(x, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private Routes routes(HttpExchange x, Map<String, String> q, byte[] body, String type) {
		String host = x.getRequestHeaders().getFirst("Host");
		return new Routes(store, x.getRequestMethod(), q, body, type, "http://" + (host != null ? host : "127.0.0.1:" + getPort()));
	}

	/** Image host: a stored file, the part a Range header asks for with 206 and Content-Range. */
	private void res(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath().substring("/res/".length());
		byte[] b = store.files.get(path);
		if (b == null) {
			send(x, 404, "text/plain", ("no file " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		int from = 0, to = b.length - 1, code = 200;
		String range = x.getRequestHeaders().getFirst("Range");
		Matcher m = RANGE.matcher(range == null ? "" : range.trim());
		if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
			if (m.group(1).isEmpty()) {
				from = Math.max(0, b.length - Integer.parseInt(m.group(2)));
			} else {
				from = Integer.parseInt(m.group(1));
				to = m.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(m.group(2)));
			}
			if (from > to) {
				x.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
				send(x, 416, "text/plain", new byte[0]);
				return;
			}
			code = 206;
			x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
		}
		x.getResponseHeaders().set("Accept-Ranges", "bytes");
		String ext = path.substring(path.lastIndexOf('.') + 1);
		String type = ext.equals("apk") ? "application/vnd.android.package-archive" : ext.equals("jpg") ? "image/jpeg" : "image/" + ext;
		send(x, code, type, Arrays.copyOfRange(b, from, to + 1));
	}

	private void pages(HttpExchange x) throws IOException {
		String html;
		synchronized (store) {
			html = routes(x, query(x.getRequestURI().getRawQuery()), new byte[0], null)
					.page(x.getRequestURI().getPath().substring("/pages/".length()));
		}
		if (html == null) {
			send(x, 404, "text/html; charset=UTF-8", "<!DOCTYPE html><html><body><h1>页面不存在</h1></body></html>".getBytes(StandardCharsets.UTF_8));
		} else {
			send(x, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		boolean head = x.getRequestMethod().equals("HEAD");
		x.sendResponseHeaders(code, head ? -1 : b.length == 0 ? -1 : b.length);
		OutputStream out = x.getResponseBody();
		if (!head) {
			out.write(b);
		}
		out.close();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0) {
					q.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return q;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
