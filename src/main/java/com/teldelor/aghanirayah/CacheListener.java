package com.teldelor.aghanirayah;

/**
 * Told by the audio cache map whenever an item's status changes.
 */
public interface CacheListener {

	void onStatusChange(String uri_string, DownloadStatus status);
}
