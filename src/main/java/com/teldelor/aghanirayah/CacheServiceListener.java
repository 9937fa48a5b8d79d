package com.teldelor.aghanirayah;

/**
 * Broadcasts each status change of the service's map as STATUS_CHANGE.
 */
public class CacheServiceListener implements CacheListener {

	private final AudioCacheService service;

	public CacheServiceListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChange(String uri_string, DownloadStatus status) {
		service.broadcastStatusChange(uri_string, status);
	}
}
