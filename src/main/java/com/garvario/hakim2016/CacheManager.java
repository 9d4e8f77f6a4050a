package com.garvario.hakim2016;

/**
 * The offline cache of remote tracks, keyed by each track's URI.
 */
interface CacheManager {

	/**
	 * The folder the downloaded copies are kept in.
	 */
	String getCacheDirPath();

	CacheItem getItem(String uri);

	boolean hasItem(String uri);

	/**
	 * True when the entry has a downloaded copy.
	 */
	boolean isCached(String uri);

	String getFilePath(String uri);

	String getFileName(String uri);

	/**
	 * Where a download of uri is kept.
	 */
	String generatePath(String uri);

	void setAvailable(String uri, boolean available);

	void setStatus(String uri, CacheState state);

	CacheState getStatus(String uri);

	void setProgressStatus(String uri, int progress, CacheState state);

	/**
	 * The saved play position, in milliseconds.
	 */
	void setProgress(String uri, int progress);

	void setFilePath(String uri, String filePath);

	void setCallback(CacheListener callback);
}
