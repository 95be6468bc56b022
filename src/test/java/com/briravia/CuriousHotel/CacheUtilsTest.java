/*
 * Checks CacheUtils against the Robolectric application context. Items saved under a url come back
 * only from the same cache type. The key ignores the query string and never holds '=', '+', '/' or
 * a backslash. A string that is not a url makes getCacheKey throw, while saveItem writes nothing
 * and only logs under the tag NATIVE CACHE.
 */
package com.briravia.CuriousHotel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.briravia.CuriousHotel.CacheUtils.CACHE_TYPE;

import java.io.File;
import java.net.MalformedURLException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CacheUtilsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void savedItemsAreReadBackFromTheirOwnCache() {
		String url = "http://h/info-server/a.css";
		assertNull(CacheUtils.getItem(url, context, CACHE_TYPE.STATIC_RESOURCE));
		CacheUtils.saveItem(url, "old".getBytes(), context, CACHE_TYPE.STATIC_RESOURCE);
		// The key drops the query, so this save replaces "old", and the read below with a third
		// query finds that same entry.
		CacheUtils.saveItem(url + "?v=2", "new".getBytes(), context, CACHE_TYPE.STATIC_RESOURCE);
		assertEquals("new", CacheUtils.getItem(url + "?v=3", context, CACHE_TYPE.STATIC_RESOURCE).toString());
		// The same url under the other cache type is still empty, because each type keeps its own
		// store.
		assertNull(CacheUtils.getItem(url, context, CACHE_TYPE.CACHEABLE));
	}

	@Test
	public void theKeyLeavesTheQueryOutAndIsAPlainFileName() throws Exception {
		String key = CacheUtils.getCacheKey("http://h/rooms?page=1");
		assertEquals(key, CacheUtils.getCacheKey("http://h/rooms"));
		assertNotEquals(key, CacheUtils.getCacheKey("http://h/offers?page=1"));
		// Urls grow from 9 to 39 characters, so keys derived from many input lengths are checked
		// for the forbidden characters.
		for (String url = "http://h/"; url.length() < 40; url += "x") {
			assertFalse(CacheUtils.getCacheKey(url).matches("(?s).*[=+/\\\\].*"));
		}
	}

	@Test
	public void aKeyThatIsNotAUrlIsRefusedAndOnlyLogged() {
		assertThrows(MalformedURLException.class, () -> CacheUtils.getCacheKey("rooms.json"));
		CacheUtils.saveItem("rooms.json", "x".getBytes(), context, CACHE_TYPE.CACHEABLE);
		// list() returns null when the folder was never created, so either null or an empty array
		// means nothing was written.
		String[] saved = new File(context.getFilesDir(), "cache/cacheable").list();
		assertTrue(saved == null || saved.length == 0);
		assertFalse(ShadowLog.getLogsForTag("NATIVE CACHE").isEmpty());
	}
}
