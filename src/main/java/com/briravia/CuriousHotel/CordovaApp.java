package com.briravia.CuriousHotel;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

import com.briravia.CuriousHotel.CacheUtils.CACHE_TYPE;

/**
 * Primary Activity. It loads the cordova webview and intercepts request.
 * 
 *
 */
public class CordovaApp extends CordovaActivity 
{
	/**
	 * Mime type to use and resolve extension and their mime type.
	 */
	private final MimeTypeMap map = MimeTypeMap.getSingleton();
	
	/**
	 * Http marks to intercept and determine if we must use cache features on the url.
	 */
	private static final String INTERCEPT_TRANSACTION_SERVER_ONLINE_MARK = "online";
	private static final String INTERCEPT_TRANSACTION_SERVER_CACHEABLE_MARK = "cacheable";
	/**
	 * Marks are found with contains anywhere in the URL, so a URL holding several marks takes the
	 * first matching branch: info-server, then cacheable, then online.
	 */
	private static final String INTERCEPT_INFO_SERVER_MARK = "info-server";
	
	/**
	 * Commands are matched with startsWith, so a trailing query still matches. They never reach
	 * the network; the JSON reply is built locally.
	 */
	private static final String DELETE_ALL_CACHE_CMD = "http://cache/delete/all";
	private static final String DELETE_STATIC_CACHE_CMD = "http://cache/delete/static";
	private static final String DELETE_CACHEABLE_CACHE_CMD = "http://cache/delete/cacheable";
	
	private static final String HTTP_FILE__MARK = "http://";
	private static final String LOCAL_FILE__MARK = "file://";	
	
	/**
	 * The page requests this URL to learn whether the soft keyboard is open. It is matched with
	 * contains.
	 */
	private static final String KEYBOARD_VISIBLE = "http://kb/visible";
	
	private static final String APP_NAME = "CuriousHotel";
	/**
	 * Buffer size when we handle IO streams
	 */
	private int BUFFER_SIZE = 1000;
	/**
	 * Connect timeout in milliseconds. setConnectTimeout covers only opening the connection, not
	 * reading the body.
	 */
	private int TIMEOUT_CONNECTION = 5000;
	
	/**
	 * Written by the layout listener and read while handling a request, which WebView may run on
	 * another thread, so the field is volatile.
	 */
	private volatile Boolean isKeyboardVisible = false;
	
	/**
	 * <p>
	 * It loads the content of an online url (http://...).
	 * </p>
	 * @param url	The url to load.
	 * @return	The content downloaded or <code>null</code> if there was an IO error.
	 */
	private ByteArrayOutputStream getRequestData(String url) {
		HttpURLConnection con = null;
		ByteArrayOutputStream response = null;
		URL parsedUrl;
		// Any IOException, including one raised by getInputStream for an HTTP error status, gives
		// null. Callers then fall back to the cache or an error reply, and any partly read body is
		// dropped.
		try {
			parsedUrl = new URL(url);
			con = (HttpURLConnection) parsedUrl.openConnection();
			con.setConnectTimeout(TIMEOUT_CONNECTION);

			int read = 0;
			response = new ByteArrayOutputStream();
			InputStream in = new BufferedInputStream(con.getInputStream());
			byte[] buffer = new byte[BUFFER_SIZE];
			
			while((read = in.read(buffer)) > 0) {
				response.write(buffer, 0, read);
			}
			
		} catch (IOException e) {
			response = null;
		} finally {
			// The connection is released in finally, whether the download worked or not.
			if (con != null) { con.disconnect(); }
		}
		return response;
	}
	
	/**
	 * The page gets a JSON-like body with the fixed code error.connection instead of a failed
	 * load. The exception message is inserted as it is.
	 */
	private WebResourceResponse getErrorResponse(Exception exc) {
		String errorCode = "error.connection";
		InputStream in = new ByteArrayInputStream(("{ 'success' : 'false', 'error' : '" + exc.getMessage() + "', 'errorCode' : '" + errorCode + "' }").getBytes());
		return new WebResourceResponse("application/json", "UTF-8", in);
	}
	
	private WebResourceResponse buildResponse(String url, ByteArrayOutputStream dataResponse) {
		WebResourceResponse response;
		try {
			URL parsedUrl = new URL(url);
			String extension =  MimeTypeMap.getFileExtensionFromUrl(parsedUrl.getPath());
			String mimetype = map.getMimeTypeFromExtension(extension);
			response = new WebResourceResponse(mimetype, "", new ByteArrayInputStream(dataResponse.toByteArray()));
		} catch(MalformedURLException exc) {
			LogUtils.sendLog("Error construyendo WebResourceResponse. La url " + url + " no es correcta", exc);
			response = new WebResourceResponse("", "", new ByteArrayInputStream(dataResponse.toByteArray()));			
		}
		return response;
	}
	
	/**
	 * Saves a url content in the cache.
	 * 
	 * @param url
	 * @param dataResponse
	 * @param cacheType
	 */
	private void saveInCache(String url, ByteArrayOutputStream dataResponse, CACHE_TYPE cacheType) {
		// toByteArray hands the save thread its own copy of the bytes, and this request returns
		// without waiting for the file write.
		Thread saveThread = new Thread(new SaveCacheThread(url, dataResponse.toByteArray(), getApplicationContext(), cacheType));
		saveThread.start();
	}
	
	private ByteArrayOutputStream getLocalStream(String url) {
		try {
			URL parsedUrl = new URL(url);
			if(parsedUrl.getQuery() != null) {
				url = url.replace(parsedUrl.getQuery(), "");
				url = url.replace("?", "");
			}
			
			AssetManager assets = getAssets();
			InputStream stream;
			String filePath;
			
			// Check if the file is on the assets folder
			if(url.startsWith("file://android_asset/")) {
				filePath = url.replace("file://android_asset/", "");
				stream = assets.open(filePath);				
			} else {
				// Quita el esquema de la url
				filePath = url.replace("file:///", "");
				// Se agrega el parent folder de los archivos de la aplicacion dentro de los assets
				filePath = "www/" + filePath;
				stream = assets.open(filePath);
			}
			
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			
			int read = 0;
			byte[] buffer = new byte[BUFFER_SIZE];
			
			while ((read = stream.read(buffer)) > 0) {
				response.write(buffer, 0, read);
			}
			
			stream.close();
			return response;
		} catch (MalformedURLException e) {
			LogUtils.sendLog("MalformedURLException(" + url + ")", e);
		} catch (IOException e) {
			LogUtils.sendLog("Recurso no encontrado: " + url, e);
		}
		// Both a bad URL and a missing asset end in null, which callers treat as "not available".
		return null;
	}
	
	/**
	 * Returns null when the asset can't be read. A null from shouldInterceptRequest lets the
	 * WebView load the URL itself.
	 */
	private WebResourceResponse getLocalWebResource(String url) {
		WebResourceResponse response;
		ByteArrayOutputStream data = getLocalStream(url);
		
		if(data != null)
			response = buildResponse(url, getLocalStream(url));
		else
			response = null;
		
		return response;
	}
	
	private ByteArrayOutputStream getStream(String url) {
		ByteArrayOutputStream data;
		if(url.startsWith(LOCAL_FILE__MARK)) {
			data = getLocalStream(url);
		} else {
			data = getRequestData(url);
		}
		return data;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// appView is used only after init.
		super.init();
		 
		WebView webView = (WebView) appView.getEngine().getView();
		WebSettings webSettings = webView.getSettings();
		// With the WebView's own cache off, content is served from the network, the assets or the
		// CacheUtils folders.
		webSettings.setAppCacheEnabled(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Remote debugging is turned on only for debuggable builds on API 19 and later, where
			// the call exists.
			if(0 != (super.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}
		
		// The app name is placed in front of the default agent, for example "CuriousHotel
		// Mozilla/5.0 ...".
		webSettings.setUserAgentString("CuriousHotel " + webSettings.getUserAgentString());
		
		final View activityRootView = findViewById(android.R.id.content);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The open keyboard shrinks the content view while the root keeps its height. With
				// a root of 1920 and content of 1100, the difference is 820, which is over 100, so
				// the keyboard counts as visible.
				int heightDiff = activityRootView.getRootView().getHeight() - 
						activityRootView.getHeight();
				if (heightDiff > 100) { 
					isKeyboardVisible = true;
				} else {
					isKeyboardVisible = false;
				}
			}
		});
		
		SystemWebView mywebView = (SystemWebView)appView.getEngine().getView();
		
		// Extending SystemWebViewClient keeps Cordova's default handling available through
		// super.shouldInterceptRequest.
		mywebView.setWebViewClient(new SystemWebViewClient((SystemWebViewEngine)appView.getEngine()) {			
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				LogUtils.sendLog("Intercepta: " + url);
				ByteArrayOutputStream cache = null;
				WebResourceResponse response = null;
					
				/* 
				 * Check for cache commands.
				 * At the moment there is a lot of code copied for each cache command
				 */
				if(url.startsWith(DELETE_ALL_CACHE_CMD)) {
					// The folder is cleared before the reply is built, so a success reply means
					// the files are already deleted.
					CacheUtils.clearCache(getApplicationContext());
					
					try {
						cache = new ByteArrayOutputStream();
						cache.write("{ 'success' : 'true', 'msg' : 'Cache cleared' }".getBytes());
					} catch (IOException e) {
						
					}
					
					response = buildResponse(url, cache);
				} else if (url.startsWith(DELETE_STATIC_CACHE_CMD)) {
					CacheUtils.clearStaticCache(getApplicationContext());
					
					try {
						cache = new ByteArrayOutputStream();
						cache.write("{ 'success' : 'true', 'msg' : 'Static cache cleared' }".getBytes());
					} catch (IOException e) {
						
					}
					
					response = buildResponse(url, cache);
				} else if (url.startsWith(DELETE_CACHEABLE_CACHE_CMD)) {
					CacheUtils.clearCacheableCache(getApplicationContext());
					
					try {
						cache = new ByteArrayOutputStream();
						cache.write("{ 'success' : 'true', 'msg' : 'Cacheable cache cleared' }".getBytes());
					} catch (IOException e) {
						
					}
					
					response = buildResponse(url, cache);
				}else if(url.contains(KEYBOARD_VISIBLE)) {
					try {
						cache = new ByteArrayOutputStream();
						// The flag is written unquoted, as true or false.
						cache.write(("{ 'success' : 'true', 'isVisibleKeyboard' : " + isKeyboardVisible.toString() + " }").getBytes());
					} catch (IOException e) {
						
					}
					
					response = buildResponse(url, cache);
					
				}else if(url.contains(INTERCEPT_INFO_SERVER_MARK)) {
					LogUtils.sendLog("Contenido estatico " + url);
					// Static content is cache-first: a stored copy is served without going online.
					// It is fetched again only after the static cache has been cleared.
					cache = CacheUtils.getItem(url, getApplicationContext(), CACHE_TYPE.STATIC_RESOURCE);
										
					if(cache == null) {
						LogUtils.sendLog("Contenido estatico: La url " + url + " no esta en cache. Se busca online");
						cache = getStream(url);
						
						if(cache == null) {
							LogUtils.sendLog("Contenido estatico: La url " + url + " no esta en cache ni disponible online");
							// Returns the error JSON early instead of null, so the page gets a
							// body it can read.
							return getErrorResponse(new IOException("The url " + url + " is not cached nor online!"));	
						}
						// Cache static resource
						saveInCache(url, cache, CACHE_TYPE.STATIC_RESOURCE);
						LogUtils.sendLog("Contenido estatico: La url " + url + " se guarda cache.");
					}
					
					response = buildResponse(url, cache);
				} else if(url.contains(INTERCEPT_TRANSACTION_SERVER_CACHEABLE_MARK)) {
					LogUtils.sendLog("Contenido dinamico cacheable " + url);
					// Cacheable content is network-first: each successful download replaces the
					// stored copy, and the cache is read only when the download fails.
					cache = getStream(url);
					
					if(cache == null) {
						LogUtils.sendLog("Contenido dinamico cacheable: La url " + url + " no esta online. Se busca en cache");
						cache = CacheUtils.getItem(url, getApplicationContext(), CACHE_TYPE.CACHEABLE);
						
						if(cache == null) {
							LogUtils.sendLog("Contenido dinamico cacheable: La url " + url + " no esta online ni en cache.");
							return getErrorResponse(new IOException("The url " + url + " is not online nor it has been cached previously!"));						
						}
					} else {
						saveInCache(url, cache, CACHE_TYPE.CACHEABLE);
					}
					
					response = buildResponse(url, cache);
				} else if(url.contains(INTERCEPT_TRANSACTION_SERVER_ONLINE_MARK)) {
					// Online content is neither cached nor a static resource: local files are read from the assets
					// and everything else is left to the default handling
					if(url.startsWith(LOCAL_FILE__MARK)) {
						response = getLocalWebResource(url);
					} else {
						response = super.shouldInterceptRequest(view, url);
					}
				} else {					
					if(url.startsWith("http://open/twitter")) {
						String[] data = url.split("/");
						if(data.length > 4 && data[4].length() > 0) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=" + Uri.encode(data[4])));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								// A missing Twitter app is only logged, and the request still
								// continues below.
								LogUtils.sendLog("No app opens " + intent.getDataString(), e);
							}
						}
						// After the intent is launched, the request itself still gets the default
						// handling.
						response = super.shouldInterceptRequest(view, url);
					} else if(url.startsWith(LOCAL_FILE__MARK)) {
						response = getLocalWebResource(url);
					} else {
						response = super.shouldInterceptRequest(view, url);
					}
				}
				
				return response;
			}
		});
		
		// The launch URL is loaded only after the client is set, so its first request is already
		// intercepted.
		super.loadUrl(launchUrl);
	}
}
