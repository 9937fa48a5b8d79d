package com.teldelor.aghanirayah;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.LinkedHashMap;

/**
 * Reads the app-private file FILENAME and broadcasts LOADED with the map, or ERROR for a file it
 * cannot read. A file that does not exist yet loads as a new, empty map.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.teldelor.aghanirayah.extra.FILENAME");
		AudioCacheMap map = null;
		try (ObjectInputStream in = new ObjectInputStream(openFileInput(filename))) {
			map = new AudioCacheMap((LinkedHashMap<String, CacheItem>) in.readObject());
		} catch (FileNotFoundException e) {
			map = new AudioCacheMap();
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			e.printStackTrace();
		}
		final Intent notify_intent = new Intent(
				"com.teldelor.aghanirayah.AudioCacheLoader.broadcast." + (map != null ? "LOADED" : "ERROR"));
		notify_intent.addCategory(Intent.CATEGORY_DEFAULT);
		notify_intent.putExtra("com.teldelor.aghanirayah.extra.FILENAME", filename);
		if (map != null) {
			notify_intent.putExtra("com.teldelor.aghanirayah.extra.AUDIO_CACHE", map);
		}
		sendBroadcast(notify_intent);
	}
}
