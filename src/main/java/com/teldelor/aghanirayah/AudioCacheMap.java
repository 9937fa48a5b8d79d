/*
 * Keeps the audio cache as an insertion-ordered map from URI string to CacheItem and implements
 * AudioCacheStore on top of it. Every setter goes through item(), which stores a new empty
 * CacheItem for an unknown URI. Every getter goes through getItem(), which hands back an unstored
 * empty item and leaves the map unchanged. Status setters go through changeStatus(), which calls
 * the listener only when the status really differs. Only the items map goes into a Parcel, so a
 * map rebuilt by CREATOR has no listener until setListener is called again.
 */
package com.teldelor.aghanirayah;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * The audio cache: one CacheItem for each URI. A setter creates the item when it is missing, and
 * a getter of a missing item gives CacheItem.empty()'s value. It travels in intent extras to and
 * from the saver and the loader, without its listener.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@SuppressWarnings("unchecked")
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			// Rebuilds the map around the object that writeToParcel wrote, so the new instance
			// starts with no listener.
			return new AudioCacheMap((LinkedHashMap<String, CacheItem>) in.readSerializable());
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};

	/**
	 * Also what AudioCacheSaver writes to the cache file and AudioCacheLoader reads back.
	 */
	final LinkedHashMap<String, CacheItem> items;
	private CacheListener listener;

	public AudioCacheMap() {
		this(new LinkedHashMap<String, CacheItem>());
	}

	AudioCacheMap(LinkedHashMap<String, CacheItem> items) {
		this.items = items;
	}

	/**
	 * Every setter uses this lookup, so after any set call hasItem is true for that URI.
	 */
	private CacheItem item(String uri_string) {
		CacheItem item = items.get(uri_string);
		if (item == null) {
			item = CacheItem.empty();
			items.put(uri_string, item);
		}
		return item;
	}

	private void changeStatus(String uri_string, DownloadStatus status) {
		final CacheItem item = item(uri_string);
		// Setting the status an item already has does nothing, so the listener hears only real
		// changes: two setStatus(u, QUEUED) calls give one onStatusChange.
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChange(uri_string, status);
			}
		}
	}

	@Override
	public CacheItem getItem(String uri_string) {
		final CacheItem item = items.get(uri_string);
		// The empty item for a missing URI is not stored, so reads never add keys, and changes
		// made to the returned object are lost.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirPath() {
		return new File(Environment.getExternalStorageDirectory(), "com.teldelor.aghanirayah").getPath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setItemIndex(String uri_string, int i) {
		item(uri_string).index = i;
	}

	@Override
	public void setItemIndexStatus(String uri_string, int i, DownloadStatus status) {
		item(uri_string).index = i;
		changeStatus(uri_string, status);
	}

	@Override
	public void setStatus(String uri_string, DownloadStatus status) {
		changeStatus(uri_string, status);
	}

	@Override
	public void setPath(String uri_string, String path) {
		item(uri_string).path = path;
	}

	@Override
	public void setCached(String uri_string, boolean flag) {
		item(uri_string).cached = flag;
	}

	@Override
	public boolean isCached(String uri_string) {
		return getItem(uri_string).cached;
	}

	@Override
	public DownloadStatus getStatus(String uri_string) {
		return getItem(uri_string).status;
	}

	@Override
	public String getPath(String uri_string) {
		return getItem(uri_string).path;
	}

	/**
	 * The URI's last path segment, or "" when it has none.
	 */
	@Override
	public String getFileName(String uri_string) {
		final String name = Uri.parse(uri_string).getLastPathSegment();
		return name != null ? name : "";
	}

	@Override
	public String generatePath(String uri_string) {
		return new File(getCacheDirPath(), getFileName(uri_string)).getPath();
	}

	@Override
	public boolean hasItem(String uri_string) {
		// Unlike getItem, this tells a stored item apart from the default one that reads return.
		return items.containsKey(uri_string);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the map is written, so the listener stays behind.
		dest.writeSerializable(items);
	}
}
