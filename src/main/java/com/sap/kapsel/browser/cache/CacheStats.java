package com.sap.kapsel.browser.cache;

import java.io.Serializable;
import java.util.Date;

public class CacheStats implements Serializable {

	/**
	 * A fixed serialVersionUID keeps stored stats readable while the fields stay compatible.
	 * Because CacheManager extends Serializable, implementations holding these stats need them
	 * serializable.
	 */
	private static final long serialVersionUID = 4901357828211703649L;

	// The number of URLs successfully found in the cache
	private long _cacheHits;

	// The number of failures to find an URL in the cache
	private long _cacheMisses;

	// Failures to retrieve the file.
	private long _cacheErrors;
	
	// The number of total bytes downloaded.
	private long _totalBytesDownloaded;

	// The total time spent downloading.
	private long _totalDownloadTime;

	private Date _lastInvalidationTime;

	private String _lastInvalidationMessage;
	

	public synchronized void incrementCacheHit() {
		_cacheHits++;
	}
	
	public synchronized void incrementCacheMiss() {
		_cacheMisses++;
	}
	
	public synchronized void incrementCacheError() {
		_cacheErrors++;
	}
	
	/**
	 * The last invalidation time and message survive a reset.
	 */
	public synchronized void resetCacheStats() {
		_cacheErrors = 0;
		_cacheMisses = 0;
		_cacheHits = 0;
		_totalBytesDownloaded = 0;
		_totalDownloadTime = 0;
	}
	
	public long getCacheHits() {
		return this._cacheHits;
	}

	public long getCacheMisses() {
		return this._cacheMisses;
	}
	
	public long getCacheErrors() {
		return this._cacheErrors;
	}

	/**
	 * Integer division truncates: 5000 bytes over 2000 time units gives 2. The result is 0 until
	 * some download time is recorded.
	 */
	public long getDownloadSpeed() {
		if (this._totalDownloadTime != 0)
			return this._totalBytesDownloaded / this._totalDownloadTime;
		return 0;
	}
	
	public void addDownloadInfo(long fileSize, long fileTime) {
		this._totalBytesDownloaded += fileSize;
		this._totalDownloadTime += fileTime;
	}

	public void cacheInvalidated(String message) {
		this._lastInvalidationTime = new Date();
		this._lastInvalidationMessage = message;
	}
	
	public Date getLastCacheInvalidationTime() {
		return _lastInvalidationTime;
	}

	public String getLastCacheInvalidationMessage() {
		return _lastInvalidationMessage;
	}
}
