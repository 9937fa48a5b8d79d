/*
 * Mirrors FileDownloader broadcasts into the service's cache entries and rebroadcasts them as
 * AudioCache events. Every action is keyed by the FROM_URI extra, and a null, empty or unknown URI
 * is ignored. DOWNLOADING and DOWNLOADED are forwarded with TO_PATH, and CANCELLED only updates
 * the status. ERROR forwards the downloader's message when one is given.
 */
package com.teldelor.aghanirayah;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String message_action = intent.getAction();
		if ("com.teldelor.aghanirayah.FileDownloader.broadcast.DOWNLOADING".equals(message_action))
		{
			String from_file = intent.getStringExtra("com.teldelor.aghanirayah.extra.FROM_URI");
			if (from_file != null && from_file.length() > 0 && service.cache.hasItem(from_file))
			{
				// TO_PATH is forwarded as received and may be null if the downloader omitted it.
				String to_file = intent.getStringExtra("com.teldelor.aghanirayah.extra.TO_PATH");
				service.cache.setStatus(from_file, DownloadStatus.DOWNLOADING);
				service.broadcastDownloading(from_file, to_file);
			}
		}
		if ("com.teldelor.aghanirayah.FileDownloader.broadcast.DOWNLOADED".equals(message_action))
		{
			String from_file = intent.getStringExtra("com.teldelor.aghanirayah.extra.FROM_URI");
			if (from_file != null && from_file.length() > 0 && service.cache.hasItem(from_file))
			{
				String to_file = intent.getStringExtra("com.teldelor.aghanirayah.extra.TO_PATH");
				// Setting the cached flag lets a later download call without overwrite reuse the
				// file, provided it still exists at the stored path.
				service.cache.setCached(from_file, true);
				service.cache.setStatus(from_file, DownloadStatus.DOWNLOADED);
				// AUTOPLAY is carried through unchanged from the downloader broadcast and defaults
				// to false when absent.
				boolean autoplay = intent.getBooleanExtra("com.teldelor.aghanirayah.extra.AUTOPLAY", false);
				service.broadcastDownloaded(from_file, to_file, autoplay);
			}
		} else
		if ("com.teldelor.aghanirayah.FileDownloader.broadcast.CANCELLED".equals(message_action))
		{
			String from_file = intent.getStringExtra("com.teldelor.aghanirayah.extra.FROM_URI");
			// No AudioCache broadcast is sent for a cancelled download; only the entry's status
			// changes.
			if (from_file != null && from_file.length() > 0 && service.cache.hasItem(from_file))
				service.cache.setStatus(from_file, DownloadStatus.CANCELLED);
		} else
		if ("com.teldelor.aghanirayah.FileDownloader.broadcast.ERROR".equals(message_action))
		{
			String from_file = intent.getStringExtra("com.teldelor.aghanirayah.extra.FROM_URI");
			if (from_file != null && from_file.length() > 0 && service.cache.hasItem(from_file))
			{
				service.cache.setStatus(from_file, DownloadStatus.ERROR);
				String error_message = intent.getStringExtra("com.teldelor.aghanirayah.extra.ERROR_MESSAGE");
				// A non-empty ERROR_MESSAGE is forwarded with the URI in FILE. Otherwise
				// broadcastError is sent with an empty FILE.
				if (error_message != null && error_message.length() > 0)
					service.broadcastErrorMessage(from_file, error_message);
				else
					service.broadcastError();
			}
		}
	}

	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService audiocacheservice)
	{
		super();
		service = audiocacheservice;
	}
}
