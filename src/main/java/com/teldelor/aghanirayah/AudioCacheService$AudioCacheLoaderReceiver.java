/*
 * Applies AudioCacheLoader result broadcasts to the owning AudioCacheService. A result is used
 * only when its FILENAME equals the service's loadingFile. Each handled result is rebroadcast
 * through the service and then clears loading and loadingFile. A LOADED result also installs the
 * parcelled cache and records its path as loadedFile.
 */
package com.teldelor.aghanirayah;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String message_action = intent.getAction();
		if ("com.teldelor.aghanirayah.AudioCacheLoader.broadcast.LOADED".equals(message_action))
		{
			String filename = intent.getStringExtra("com.teldelor.aghanirayah.extra.FILENAME");
			// A result for any other path is ignored, such as one from a load that a later
			// loadCache call replaced. A null extra never matches.
			if (filename != null && filename.equals(service.loadingFile))
			{
				service.loadedFile = filename;
				service.cache = intent.getParcelableExtra("com.teldelor.aghanirayah.extra.AUDIO_CACHE");
				// A queued request for this same file is met by this load, so it is cleared and
				// the saver receiver will not load it again.
				if (filename.equals(service.pendingLoadFile))
					service.pendingLoadFile = "";
				service.cache.setListener(new CacheLoadListener(this));
				service.broadcastLoaded(filename);
				service.loading = false;
				service.loadingFile = "";
			}
		} else
		if ("com.teldelor.aghanirayah.AudioCacheLoader.broadcast.CANCELLED".equals(message_action))
		{
			String filename = intent.getStringExtra("com.teldelor.aghanirayah.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFile))
			{
				service.broadcastCancelled(filename);
				service.loading = false;
				service.loadingFile = "";
			}
		} else
		if ("com.teldelor.aghanirayah.AudioCacheLoader.broadcast.ERROR".equals(message_action))
		{
			String filename = intent.getStringExtra("com.teldelor.aghanirayah.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFile))
			{
				service.broadcastError();
				service.loading = false;
				service.loadingFile = "";
			}
		}
	}

	final AudioCacheService service;

	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService audiocacheservice)
	{
		super();
		service = audiocacheservice;
	}
}
