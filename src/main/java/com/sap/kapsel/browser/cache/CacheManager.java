package com.sap.kapsel.browser.cache;

import android.content.Context;
import android.net.Uri;

import java.io.Serializable;

/**
 * CacheManager Interface 
 * 
 */
public interface CacheManager  extends Serializable{
	
	/**
	 * Interface fields are implicitly public static final, so every implementation shares this
	 * tag.
	 */
	final static String LOGGER_TAG = "SMP_CACHE_MANAGER";

	/**
	 * A Plugin may call the init method to provide some initializations.
	 * 
	 * @param context
	 */
	void init(Context context);
	
	/**
	 * Called when a file is requested to be loaded for a given Url, for instance from the
	 * shouldInterceptRequest method of a WebViewClient.
	 * 
	 * @param url String to be found.
	 * @return Uri of the cached file if found or null otherwise.
	 */
	Uri getCachedFile(String url);
	
	/**
	 * Checks if the cache is full and up to date.
	 *     
	 * @return True if cache is full and up to date, false otherwise.
	 */
	boolean isCacheAvailable();

	/**
	 * Pass an implementation of the CacheListener interface to the respective CacheManager
	 * implementation to notify the calling class about progress and failures.
	 * 
	 * @param cacheListener an implementation of CacheListener interface.
	 */
	void setCacheListener(CacheListener cacheListener);

	/**
	 * The CacheManager should implement this method to find the remote and local manifest to 
	 * compare them and inform the CacheStatus accordingly.
	 */
	void checkCacheInvalidation();

	/**
	 * Remove all the assets files from the cache. After call this method the isCacheAvailable should return
	 * false. Also getCachedFile should return null.  
	 */
	void clearCache();
	
	/**
	 * Read back with getApplicationUrl.
	 */
	void setApplicationUrl(String applicationUrl);

	String getApplicationUrl();

}
