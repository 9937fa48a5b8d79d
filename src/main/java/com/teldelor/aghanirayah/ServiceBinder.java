package com.teldelor.aghanirayah;

import android.os.Binder;

/**
 * Hands a bound client the AudioCacheService itself.
 */
public class ServiceBinder extends Binder {

	private final AudioCacheService service;

	public ServiceBinder(AudioCacheService service) {
		this.service = service;
	}

	public AudioCacheService getService() {
		return service;
	}
}
