/*
 * Prints, for manual runs, the start url and the user agent. Then, for each url in the "urls"
 * property, it prints the response's mime type and body, or null, followed by the activities that
 * request started. The static body helper is shared with CordovaAppTest to read a response as
 * UTF-8 text.
 */
package com.briravia.CuriousHotel;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

/**
 * The start example: Robolectric plays Android and starts CordovaApp; this class plays the web
 * view's part for each URL of the system property "urls" (space separated).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void run() throws IOException {
		ShadowLog.stream = System.out;
		CordovaApp app = Robolectric.buildActivity(CordovaApp.class).setup().get();
		WebView webView = (WebView) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("loaded: " + Shadows.shadowOf(webView).getLastLoadedUrl());
		System.out.println("user agent: " + webView.getSettings().getUserAgentString());
		// An unset or blank property splits into a single empty element, which the check below
		// skips.
		for (String url : System.getProperty("urls", "").trim().split("\\s+")) {
			if (url.isEmpty()) continue;
			WebResourceResponse response = Shadows.shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, url);
			System.out.println(url + " -> " + (response == null ? "null" : response.getMimeType() + " " + body(response)));
			// Drains every started intent so that each one is printed right after the url that
			// caused it.
			for (Intent started; (started = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
				System.out.println("started: " + started.getAction() + " " + started.getData());
			}
		}
	}
	
	static String body(WebResourceResponse response) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads the stream to its end, so each response's body can be read only once.
		response.getData().transferTo(out);
		return out.toString("UTF-8");
	}
}
