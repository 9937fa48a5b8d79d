/*
 * Applies AudioCacheSaver result broadcasts to the owning AudioCacheService. SAVED, CANCELLED and
 * ERROR are handled alike when FILENAME equals savingFile: the outcome is rebroadcast, the saving
 * state is cleared, and any load queued in pendingLoadFile is started. A switch of cache files
 * therefore goes ahead whether or not the save succeeded.
 */
package com.teldelor.aghanirayah;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String message_action = intent.getAction();
		if ("com.teldelor.aghanirayah.AudioCacheSaver.broadcast.SAVED".equals(message_action))
		{
			String filename = intent.getStringExtra("com.teldelor.aghanirayah.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFile))
			{
				service.broadcastSaved(filename);
				service.saving = false;
				service.savingFile = "";
				// switchCache sets pendingLoadFile before it saves. loadCache clears it when it
				// starts that load, so the clear below matters only when loadCache skipped the
				// request, for example because that path was already loading.
				if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0)
				{
					service.loadCache(service.pendingLoadFile);
					service.pendingLoadFile = "";
				}
			}
		} else
		if ("com.teldelor.aghanirayah.AudioCacheSaver.broadcast.CANCELLED".equals(message_action))
		{
			String filename = intent.getStringExtra("com.teldelor.aghanirayah.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFile))
			{
				service.broadcastCancelled(filename);
				service.saving = false;
				service.savingFile = "";
				if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0)
				{
					service.loadCache(service.pendingLoadFile);
					service.pendingLoadFile = "";
				}
			}
		} else
		if ("com.teldelor.aghanirayah.AudioCacheSaver.broadcast.ERROR".equals(message_action))
		{
			String filename = intent.getStringExtra("com.teldelor.aghanirayah.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFile))
			{
				service.broadcastError();
				service.saving = false;
				service.savingFile = "";
				if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0)
				{
					service.loadCache(service.pendingLoadFile);
					service.pendingLoadFile = "";
				}
			}
		}
	}

	final AudioCacheService service;

	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService audiocacheservice)
	{
		super();
		service = audiocacheservice;
	}
}
