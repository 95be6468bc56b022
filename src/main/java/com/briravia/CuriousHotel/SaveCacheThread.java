/*
 * Holds a url, its bytes, a context and a cache type so that one call to run() hands them all to
 * CacheUtils.saveItem on whatever thread executes it.
 */
package com.briravia.CuriousHotel;

import android.content.Context;

import com.briravia.CuriousHotel.CacheUtils.CACHE_TYPE;

/**
 * Saves the content of a url in the cache, off the request thread.
 */
public class SaveCacheThread implements Runnable {
	private final String url;
	private final byte[] item;
	private final Context context;
	private final CACHE_TYPE cacheType;
	
	public SaveCacheThread(String url, byte[] item, Context context, CACHE_TYPE cacheType) {
		this.url = url;
		this.item = item;
		this.context = context;
		this.cacheType = cacheType;
	}
	
	@Override
	public void run() {
		// The fields are final and set only by the constructor, so running the same instance again
		// saves the same bytes again.
		CacheUtils.saveItem(url, item, context, cacheType);
	}
}
