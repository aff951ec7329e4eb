/*
 * Tests the request layer behind YidumiServerApi against a JDK HttpServer rather than StubServer.
 * Before each test the server is bound to a free loopback port, ServerYzlApi is pointed at it, and
 * device_token is set to "tok1". After each test the server is stopped and the token cleared. The
 * server answers every path with one fixed client-config JSON and records the last request URI.
 * The tests cover a real AQuery round trip, the common URL parameters, paging through addRange,
 * the protocol cache, and ConfigUtil lookups.
 */
package com.lanbenor.findapp.protocol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.lanbenor.findapp.GlobalConstants;
import com.lanbenor.findapp.bean.prot30.Response.ClientConfigResponse;
import com.lanbenor.framework.protocol.BaseProtocol;
import com.lanbenor.framework.util.ConfigUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;

/** The request base: a real request through AQuery, the common parameters, paging, the cache and the config file. */
@RunWith(RobolectricTestRunner.class)
public class YidumiServerApiTest {

	private HttpServer server;
	/**
	 * The handler thread writes this field, and the test reads it only after the AQuery callback
	 * has arrived.
	 */
	private String requested;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the OS pick a free port, which getAddress().getPort() reads back below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				requested = ex.getRequestURI().toString();
				// Every request gets this same body with code 200, whatever its path.
				byte[] body = "{\"status\":\"Ok\",\"code\":200,\"data\":{\"startMap\":\"cover.png\",\"apkUrl\":\"app.apk\"}}".getBytes("UTF-8");
				ex.sendResponseHeaders(200, body.length);
				OutputStream os = ex.getResponseBody();
				os.write(body);
				os.close();
			}
		});
		server.start();
		GlobalConstants.ServerYzlApi = "http://127.0.0.1:" + server.getAddress().getPort();
		GlobalConstants.device_token = "tok1";
	}

	@After
	public void stopServer() {
		server.stop(0);
		GlobalConstants.device_token = null;
	}

	@Test
	public void clientConfigIsFetchedThroughAQueryAndParsed() throws Exception {
		final ClientConfigResponse[] got = new ClientConfigResponse[1];
		YidumiServerApi.getClientConfig().callback(new AjaxCallback<ClientConfigResponse>() {
			@Override
			public void callback(String url, ClientConfigResponse object, AjaxStatus status) {
				got[0] = object;
			}
		}).execute(new AQuery(RuntimeEnvironment.getApplication()));
		// The loop polls at most 500 × 10 ms, about 5 s. Idling the main looper runs the AQuery
		// callback that is posted there.
		for (int i = 0; i < 500 && got[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(got[0]);
		assertEquals(200, got[0].code);
		assertEquals("cover.png", got[0].data.startMap);
		assertTrue(requested, requested.startsWith("/v3/client/android/config?"));
		assertTrue(requested, requested.contains("_token=tok1"));
	}

	@Test
	public void everyRequestCarriesTheCommonParametersAndTheTokenOnceKnown() {
		String url = YidumiServerApi.getClientConfig().getNetworkUrl();
		assertTrue(url, url.startsWith(GlobalConstants.ServerYzlApi + "/v3/client/android/config"));
		// Parameters such as "_device=" are checked only for their name, since their values depend
		// on the device Robolectric reports.
		for (String p : new String[] { "_client=7", "_device=", "_screen=", "_cver=", "_token=tok1" }) {
			assertTrue(url + " lacks " + p, url.contains(p));
		}
		// With the token cleared, the built URL carries no _token parameter at all.
		GlobalConstants.device_token = null;
		assertFalse(YidumiServerApi.getClientConfig().getNetworkUrl().contains("_token"));
	}

	@Test
	public void addRangeSendsOffsetThenLimit() {
		BaseProtocol<ClientConfigResponse> both = YidumiServerApi.getClientConfig();
		// addRange(p, 20, 10) adds offset=20 and limit=10. The two-argument form adds only offset.
		YidumiServerApi.addRange(both, 20, 10);
		assertTrue(both.getNetworkUrl().contains("offset=20"));
		assertTrue(both.getNetworkUrl().contains("limit=10"));
		BaseProtocol<ClientConfigResponse> offsetOnly = YidumiServerApi.getClientConfig();
		YidumiServerApi.addRange(offsetOnly, 40);
		assertTrue(offsetOnly.getNetworkUrl().contains("offset=40"));
		assertFalse(offsetOnly.getNetworkUrl().contains("limit="));
	}

	@Test
	public void cacheAnswersWithinItsAgeAndNotAfter() {
		ClientConfigResponse saved = new ClientConfigResponse();
		saved.code = 200;
		saved.status = "Ok";
		BaseProtocol<ClientConfigResponse> p = YidumiServerApi.getClientConfig();
		// Nothing is cached before setCacheResult, so a lookup returns null.
		assertNull(p.getCacheResult(60000));
		assertTrue(p.setCacheResult(saved));
		assertEquals("Ok", p.getCacheResult(60000).status);
		assertFalse(p.isCacheExpired(60000));
		// After setCacheExpired(0), the stored result counts as expired for a 60 s read. With -1,
		// even a read with age 0 finds nothing.
		p.setCacheExpired(0);
		assertNull(p.getCacheResult(60000));
		assertTrue(p.isCacheExpired(60000));
		p.setCacheExpired(-1);
		assertNull(p.getCacheResult(0));
	}

	@Test
	public void configFillsPlaceholdersAndFallsBackToDefaults() {
		ConfigUtil config = ConfigUtil.getInstance();
		assertEquals("1", config.getProperty("FORUM_ID"));
		// "{SYSTEM_CACHE}" is filled from the system property, so "{SYSTEM_CACHE}/aquery" becomes
		// "/data/cache/aquery".
		System.setProperty("SYSTEM_CACHE", "/data/cache");
		assertEquals("/data/cache/aquery", config.getProperty("NO_SUCH_KEY", "{SYSTEM_CACHE}/aquery"));
		// Keys absent from the config file fall back to the given defaults.
		assertEquals(7L, config.getNumber("NO_SUCH_KEY", 7));
		assertTrue(config.getBoolean("NO_SUCH_KEY", true));
	}
}
