/*
 * Drives the WebViewClient that CordovaApp installs by calling shouldInterceptRequest directly,
 * one test per kind of url: cache delete commands, the keyboard query, static and cacheable
 * content from a local HttpServer, online and asset urls, the twitter link, and the fallthrough to
 * Cordova. launch builds a fresh activity before each test. Tests that need a network call
 * startServer, and stopServer closes it afterwards. The server answers every path with the current
 * status and served fields, which tests change partway through to tell network answers from cached
 * ones. Saves run on another thread, so awaitCached polls before a test relies on the cache.
 */
package com.briravia.CuriousHotel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.briravia.CuriousHotel.CacheUtils.CACHE_TYPE;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Each kind of request the app handles, through the client that CordovaApp installs in its web view. */
@RunWith(RobolectricTestRunner.class)
public class CordovaAppTest {
	/**
	 * A substring of the bundled start page, used to recognise it in a response body.
	 */
	private static final String INDEX = "<title>CuriousHotel</title>";
	/**
	 * Appears in the body answered when neither the server nor the cache can supply the item.
	 */
	private static final String ERROR_CODE = "'errorCode' : 'error.connection'";

	private CordovaApp app;
	private WebView webView;
	private HttpServer server;
	/** What the server answers: its status and body. */
	private volatile int status = 200;
	/**
	 * Volatile because the server's handler thread reads these fields while the test thread
	 * changes them.
	 */
	private volatile String served = "v1";

	@Before
	public void launch() {
		app = Robolectric.buildActivity(CordovaApp.class).setup().get();
		// The web view is the first child of the activity's content view.
		webView = (WebView) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
	}

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
	}

	private String startServer() throws IOException {
		// Port 0 lets the system pick a free port, and the returned base url reads that port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = served.getBytes(StandardCharsets.UTF_8);
			// The header carries the exact body length, and the status may be set to 500 to make
			// the request fail.
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private WebResourceResponse request(String url) {
		// Calls the client as the web view would; a null result means the client leaves the
		// request to the web view.
		return Shadows.shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, url);
	}

	private String body(String url) throws IOException {
		return Launch.body(request(url));
	}

	/** SaveCacheThread stores in the background: waits until the cache holds the expected copy. */
	private void awaitCached(String url, CACHE_TYPE type, String expected) throws InterruptedException {
		// Polls up to 100 times, 50 ms apart (about five seconds), before giving up.
		for (int i = 0; i < 100; i++) {
			ByteArrayOutputStream cached = CacheUtils.getItem(url, app, type);
			if (cached != null && expected.equals(cached.toString())) return;
			Thread.sleep(50);
		}
		throw new AssertionError(url + " was not cached as " + expected);
	}

	private int filesIn(String folder) {
		String[] files = new File(app.getFilesDir(), folder).list();
		// A folder that does not exist yet counts as zero files.
		return files == null ? 0 : files.length;
	}

	@Test
	public void launchLoadsTheStartPageWithItsOwnClient() throws IOException {
		assertEquals("file:///android_asset/www/index.html", Shadows.shadowOf(webView).getLastLoadedUrl());
		assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
		assertTrue(webView.getSettings().getUserAgentString().startsWith("CuriousHotel "));
		assertTrue(body("http://kb/visible").contains("'isVisibleKeyboard'"));
	}

	@Test
	public void cacheCommandsEmptyTheirOwnFolders() throws IOException {
		// Columns are the command, its reply message, and the files expected to remain in the
		// static and cacheable folders; for example "static" leaves 0 static files and 1 cacheable
		// file.
		String[][] cases = {{"all", "Cache cleared", "0", "0"}, {"static", "Static cache cleared", "0", "1"},
				{"cacheable", "Cacheable cache cleared", "1", "0"}};
		for (String[] c : cases) {
			// Both folders are refilled before each case, so every command starts from one file in
			// each.
			CacheUtils.saveItem("http://h/info-server/a.css", new byte[] {1}, app, CACHE_TYPE.STATIC_RESOURCE);
			CacheUtils.saveItem("http://h/cacheable/b.json", new byte[] {2}, app, CACHE_TYPE.CACHEABLE);
			assertEquals("{ 'success' : 'true', 'msg' : '" + c[1] + "' }", body("http://cache/delete/" + c[0]));
			assertEquals(c[0], Integer.parseInt(c[2]), filesIn("cache/static"));
			assertEquals(c[0], Integer.parseInt(c[3]), filesIn("cache/cacheable"));
		}
	}

	@Test
	public void keyboardIsVisibleWhenTheRootIsMoreThan100PxTallerThanTheContent() throws IOException {
		assertEquals("{ 'success' : 'true', 'isVisibleKeyboard' : false }", body("http://kb/visible"));
		View content = app.findViewById(android.R.id.content);
		View root = content.getRootView();
		// Makes the content 101 px shorter than the root, which counts as the keyboard being
		// visible; exactly 100 px below does not.
		content.layout(0, 0, root.getWidth(), root.getHeight() - 101);
		// The new size reaches the app's layout listener only when the global layout event is
		// dispatched.
		content.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals("{ 'success' : 'true', 'isVisibleKeyboard' : true }", body("http://kb/visible"));
		content.layout(0, 0, root.getWidth(), root.getHeight() - 100);
		content.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals("{ 'success' : 'true', 'isVisibleKeyboard' : false }", body("http://kb/visible"));
	}

	@Test
	public void staticResourcesAreCacheFirst() throws Exception {
		String url = startServer() + "/info-server/img/logo.png";
		// The query is dropped from the cache key, so ?v=1, ?v=2 and ?v=3 all map to one entry.
		WebResourceResponse response = request(url + "?v=1");
		assertEquals("image/png", response.getMimeType());
		assertEquals("v1", Launch.body(response));
		awaitCached(url, CACHE_TYPE.STATIC_RESOURCE, "v1");
		served = "v2";
		// Once a copy is cached, it answers first and the server's new body is never fetched.
		assertEquals("v1", body(url + "?v=2"));
		server.stop(0);
		// With the server stopped, the cached copy still answers, while an image never cached gets
		// the error body.
		assertEquals("v1", body(url + "?v=3"));
		assertTrue(body(url.replace("logo", "other")).contains(ERROR_CODE));
	}

	@Test
	public void cacheableContentIsNetworkFirst() throws Exception {
		String url = startServer() + "/cacheable/rooms.json";
		assertEquals("v1", body(url));
		awaitCached(url, CACHE_TYPE.CACHEABLE, "v1");
		served = "v2";
		// Cacheable content asks the server first, so the new body replaces the cached one.
		assertEquals("v2", body(url));
		awaitCached(url, CACHE_TYPE.CACHEABLE, "v2");
		status = 500;
		// A 500 answer falls back to the last cached copy.
		assertEquals("v2", body(url));
		assertTrue(body(url.replace("rooms", "offers")).contains(ERROR_CODE));
	}

	@Test
	public void onlineContentIsNeverCached() throws IOException {
		assertTrue(body("file:///index.html?online").contains(INDEX));
		// Online urls return null, so the web view loads them itself and nothing reaches either
		// cache folder.
		assertNull(request("http://localhost/online/rates"));
		assertEquals(0, filesIn("cache/static") + filesIn("cache/cacheable"));
	}

	@Test
	public void twitterLinkOpensTheProfileInANewTask() {
		assertNull(request("http://open/twitter/42"));
		Intent started = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("twitter://user?user_id=42", started.getDataString());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// A link with no id starts no activity.
		request("http://open/twitter/");
		assertNull(Shadows.shadowOf(app).getNextStartedActivity());
		// With activity checks on, Robolectric throws when no installed activity handles an
		// intent, so this checks that the client still returns null when no twitter app is
		// present.
		Shadows.shadowOf(app.getApplication()).checkActivities(true);
		assertNull(request("http://open/twitter/42"));
	}

	@Test
	public void localFilesComeFromTheAssets() throws IOException {
		// The query after the file path is ignored when looking up the asset.
		WebResourceResponse response = request("file:///index.html?lang=es");
		assertEquals("text/html", response.getMimeType());
		assertTrue(Launch.body(response).contains(INDEX));
		assertTrue(body("file://android_asset/www/index.html").contains(INDEX));
		// An asset that does not exist yields null rather than an error body.
		assertNull(request("file:///missing.html"));
	}

	@Test
	public void otherUrlsGoToCordova() {
		// Any url matching no rule is left to Cordova by returning null.
		assertNull(request("http://localhost/hotels"));
	}
}
