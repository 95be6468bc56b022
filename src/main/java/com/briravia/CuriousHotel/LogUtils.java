package com.briravia.CuriousHotel;

import android.util.Log;

/**
 * <p>
 * Con esta clase se centralizan los Log para cache.
 * </p>
 *
 */
public class LogUtils {
	private static final String LOG_TAG = "NATIVE CACHE";
	
	/**
	 * Logs at error level, with the exception's toString on a second line.
	 */
	public static void sendLog(String msg, Exception e) {
		Log.e(LOG_TAG, msg);
		Log.e(LOG_TAG, "Descripcion: " + e.toString());		
	}
	
	public static void sendLog(String msg) {
		Log.i(LOG_TAG, msg);
	}

}
