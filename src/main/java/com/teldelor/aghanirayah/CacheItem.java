package com.teldelor.aghanirayah;

import java.io.Serializable;

/**
 * One URI's record in the audio cache.
 */
public class CacheItem implements Serializable {

	private static final long serialVersionUID = 1L;

	String path = "";
	DownloadStatus status = DownloadStatus.NONE;
	boolean cached;
	int index = -1;

	/**
	 * A new record: no path, NONE, not cached, no index.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
