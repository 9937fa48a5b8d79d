package com.teldelor.aghanirayah;

/**
 * Where one URI of the audio cache stands.
 */
public enum DownloadStatus {
	NONE,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	CANCELLED,
	ERROR,
	READY
}
