package com.teldelor.aghanirayah;

/**
 * Tells the service how a FileDeleteTask for one cached URI ended.
 */
public class DeleteTaskCallback {

	private final AudioCacheService service;
	private final String uri;
	private final String path;

	public DeleteTaskCallback(AudioCacheService service, String uri, String path) {
		this.service = service;
		this.uri = uri;
		this.path = path;
	}

	/**
	 * A deleted file leaves the item uncached and READY, as deleteItem does for a file that is
	 * already gone.
	 */
	void onDeleteResult(boolean deleted) {
		if (deleted) {
			service.setCached(uri, false);
			service.setStatus(uri, DownloadStatus.READY);
			service.broadcastDeleted(uri, path);
		} else {
			service.broadcastFileError(uri);
		}
	}
}
