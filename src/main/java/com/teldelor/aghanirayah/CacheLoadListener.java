package com.teldelor.aghanirayah;

/**
 * The listener that the loader receiver gives a loaded map: it broadcasts through the
 * receiver's service.
 */
public class CacheLoadListener extends CacheServiceListener {

	public CacheLoadListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
