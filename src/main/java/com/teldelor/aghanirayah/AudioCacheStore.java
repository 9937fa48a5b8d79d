package com.teldelor.aghanirayah;

/**
 * The audio cache's record of each URI: its file's path, its download status, whether the file is
 * cached, and its index.
 */
public interface AudioCacheStore {

	CacheItem getItem(String uri_string);

	String getCacheDirPath();

	void setListener(CacheListener listener);

	void setItemIndex(String uri_string, int i);

	void setItemIndexStatus(String uri_string, int i, DownloadStatus status);

	void setStatus(String uri_string, DownloadStatus status);

	void setPath(String uri_string, String path);

	void setCached(String uri_string, boolean flag);

	boolean isCached(String uri_string);

	DownloadStatus getStatus(String uri_string);

	String getPath(String uri_string);

	String getFileName(String uri_string);

	String generatePath(String uri_string);

	boolean hasItem(String uri_string);
}
