package com.briravia.CuriousHotel;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Gestiona la cache del recursos de la aplicacion.
 * <p>
 * Para guardar recursos se usa el metodo publico:
 * </p>
 * <code><strong>saveItem(key, item, context, cacheType)</strong></code>
 * <p>
 * <strong>key:</strong> El key debe ser la url del recurso.
 * <p>
 * <strong>item:</strong> El contenido a almacenar como <code>byte[]</code>.
 * </p>
 * </p>
 * <p>
 * Para obtener recursos almacenados en la cache se usa el metodo:
 * </p>
 * <p>
 * <code><strong>getItem(key, context, cacheType)</strong></code>
 * </p>
 * <p>
 * <strong>key:</strong> La url del recurso.
 * </p>
 * <p>
 * El get de los recursos en la cache devolvera un <code>ByteArrayOutputStream</code> con el contenido del recurso
 * guardado.
 * </p>
 *
 */
public class CacheUtils {
	/**
	 * Each value maps to its own folder in getCacheFolder, and clearCache walks values(), so a new
	 * value is cleared too.
	 */
	public static enum CACHE_TYPE {CACHEABLE, STATIC_RESOURCE};
	
	private static final String CACHE_FOLDER = "cache";
	/**
	 * This is only the read chunk size; items of any length are read in a loop.
	 */
	private static final int BUFFER_SIZE = 1000;
	
	/**
	 * Limpia el identificador de cache.
	 * <p>
	 * Aqui se define el formato que tendra el key de cada recurso cacheado.
	 * </p>
	 * <p>
	 * En este metodo lo que se hace es sustituir caracteres reservados por cadenas vacias. La integracion con Base64 
	 * introduce algunas caracteres extras que se quieren limpiar para evitar confusiones al quedarse con el nombre del 
	 * archivo posteriormente.
	 * </p>
	 * 
	 * @param cacheKey	Identificador de cache a limpiar.
	 * @return			El identificador limpio.
	 */
	private static String sanitizeKey(String cacheKey) {
		// Base64 output can contain '/', which in a file name would point into a subfolder; '+'
		// and the '=' padding are removed too.
		cacheKey = cacheKey.replace("=", "");
		cacheKey = cacheKey.replace("+", "");
		cacheKey = cacheKey.replace("/", "");
		cacheKey = cacheKey.replace("\\", "");
		return cacheKey;
	}
	
	/**
	 * Genera el identificador de cache para cada recurso.
	 * 
	 * @param key La url del recurso
	 * @return	Un string con el identificador <strong>CACHE</strong> del recurso.
	 * @throws NoSuchAlgorithmException
	 * @throws MalformedURLException
	 */
	public static String getCacheKey(String key) throws NoSuchAlgorithmException, MalformedURLException {
		// Throws MalformedURLException for a key that is not an absolute URL.
		URL url = new URL(key);		
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		byte[] sha1Key;
		
		if(url.getQuery() != null)
			sha1Key = sha1.digest(key.replace("?" + url.getQuery(), "").getBytes());
		else
			sha1Key = sha1.digest(key.getBytes());
		
		// A 20-byte SHA-1 digest encodes to 28 Base64 characters ending in one '=', which
		// sanitizeKey drops.
		String cacheKey = Base64.encodeToString(sha1Key, Base64.DEFAULT);
		cacheKey = sanitizeKey(cacheKey);
		
		return cacheKey;
	}
	
	/**
	 * Guarda un elemento en la cache.
	 * 
	 * @param key			Identificador para el recurso cache.
	 * @param item			El recurso a guardar en cache de tipo <code>byte[]</code>.
	 * @param context		El contexto de la aplicacion.
	 * @param cacheType		El tipo de cache donde se guarda el recurso.
	 */
	public static void saveItem(String key, byte[] item, Context context, CACHE_TYPE cacheType) {
		try {			
			// This lives under getFilesDir(), so the system does not purge these files; they stay
			// until cleared here.
			File folder  = new File(context.getFilesDir(), getCacheFolder(cacheType));
			
			// Crea el folder si no existe
			if(!folder.exists())
				folder.mkdirs();
				
			File fout = new File(folder, getCacheKey(key));
			// The item is written to a temporary file and then renamed over any existing entry for the
			// same key, so a reader never opens a partly written file; after a failed write the
			// temporary file is deleted.
			File ftmp = File.createTempFile("item", null, folder);
			FileOutputStream foutStream = new FileOutputStream(ftmp);
			try {
				foutStream.write(item);
				foutStream.close();
				ftmp.renameTo(fout);
			} finally {
				foutStream.close();
				ftmp.delete();
			}
		} catch(IOException exc) {
			// Failures are only logged, and the caller gets no signal that nothing was saved.
			LogUtils.sendLog("Error guardando " + key + " en cache (IOException)", exc);
		} catch(NoSuchAlgorithmException exc) {
			LogUtils.sendLog("Error guardando " + key + " en cache (NoSuchAlgorithmException)", exc);
		}
	}
	
	/**
	 * Obtiene el contenido en cache del recurso solicitado.
	 * 
	 * @param key		Identificador del recurso solicitado.
	 * @param context	El contexto de la aplicacion.
	 * @param cacheType		El tipo de cache donde se busca el recurso.
	 * @return	El recuso cacheado o <code>null</code> si hubo un error.
	 */
	public static ByteArrayOutputStream getItem(String key, Context context, CACHE_TYPE cacheType) {
		try {
			File folder = new File(context.getFilesDir(), getCacheFolder(cacheType));
			File fin = new File(folder,	getCacheKey(key));			
			FileInputStream finStream = new FileInputStream(fin);
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			int read = 0;
			byte[] buffer = new byte[BUFFER_SIZE];
			
			while((read = finStream.read(buffer)) > 0) {
				response.write(buffer, 0, read);
			}
			
			finStream.close();
			return response;
		} catch (FileNotFoundException exc) {
			LogUtils.sendLog("No se encontro " + key + " en la cache (FileNotFoundException)", exc);
		} catch (IOException exc) {
			LogUtils.sendLog("Error la acceder al recurso " + key + " en la cache (IOException)", exc);
		} catch (NoSuchAlgorithmException exc) {
			LogUtils.sendLog("Error obteniendo " + key + " en cache (NoSuchAlgorithmException)", exc);
		}		
		// null covers a missing entry and a read error alike; callers treat it as a cache miss.
		return null;
	}
	
	
	/**
	 * Limpia la carpeta de cache de un tipo en particular.
	 * 
	 * @param context	El contexto de la aplicacion.
	 * @param cache		El tipo de cache a limpiar.
	 */
	private static void clearFolder(Context context, CACHE_TYPE cache) {
		File folder = new File(context.getFilesDir(), getCacheFolder(cache));
		if(folder.exists()) {
			// Only files directly inside the folder are deleted; the folder itself stays.
			for(File item : folder.listFiles()) {
				item.delete();
			}
		}
	}	
	
	/**
	 * Limpia la cache general de una aplicacion.
	 * 
	 * @param context
	 */
	public static void clearCache(Context context) {
		for(CACHE_TYPE cache : CACHE_TYPE.values()) {
			clearFolder(context, cache);
		}
	}
	
	public static void clearStaticCache(Context context) {
		clearFolder(context, CACHE_TYPE.STATIC_RESOURCE);
	}
	
	public static void clearCacheableCache(Context context) {
		clearFolder(context, CACHE_TYPE.CACHEABLE);
	}
	
	private static String getCacheFolder(CACHE_TYPE cacheType) {
		String folder = "";
		switch(cacheType) {
		case CACHEABLE:
			folder = CACHE_FOLDER + "/cacheable";
			break;
		case STATIC_RESOURCE:
		// Any value without its own case falls back to the static folder.
		default:
			folder = CACHE_FOLDER + "/static";
			break;
		}
			
		return folder;
	}
	
}
