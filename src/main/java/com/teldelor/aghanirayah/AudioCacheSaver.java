/*
 * Runs on the IntentService worker thread. It serializes the parcelled map's items into the
 * private file, replacing what the file held, and reports the outcome by broadcast. The broadcast
 * carries the same FILENAME, so receivers can match it to their request.
 */
package com.teldelor.aghanirayah;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AUDIO_CACHE map to the app-private file FILENAME, then broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.teldelor.aghanirayah.extra.FILENAME");
		final AudioCacheMap map = intent.getParcelableExtra("com.teldelor.aghanirayah.extra.AUDIO_CACHE");
		String result = "SAVED";
		try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
			// Writes the bare LinkedHashMap, which is the type AudioCacheLoader casts readObject's
			// result to.
			out.writeObject(map.items);
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		final Intent notify_intent = new Intent("com.teldelor.aghanirayah.AudioCacheSaver.broadcast." + result);
		notify_intent.addCategory(Intent.CATEGORY_DEFAULT);
		notify_intent.putExtra("com.teldelor.aghanirayah.extra.FILENAME", filename);
		sendBroadcast(notify_intent);
	}
}
