/*
 * Lookups by URI fall back to a shared blank item, so reading never adds an entry, while every
 * setter goes through entry() and creates one on first use. The parcel form is an entry count
 * followed by key and item pairs, which the creator reads back in that same order.
 */
package com.garvario.hakim2016;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The offline cache's entries, keyed by track URI. Downloads are kept in the app's folder on
 * external storage, one file per URI. Setting a state or a path creates the entry; the listener
 * hears of every change of state. The map travels as a Parcelable to be loaded and saved; the
 * listener does not.
 */
final class AudioCacheMap implements CacheManager, Parcelable {

	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * LinkedHashMap keeps insertion order, so a saved and reloaded map lists entries in the order
	 * they were first set.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener callback;

	@Override
	public String getCacheDirPath() {
		return Environment.getExternalStorageDirectory() + "/Android/data/"
				+ R.class.getPackage().getName() + "/cache/audio";
	}

	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public boolean hasItem(String uri) {
		// Unlike getItem, this tells a missing entry apart from one that holds only default
		// values.
		return items.containsKey(uri);
	}

	@Override
	public boolean isCached(String uri) {
		return getItem(uri).isAvailable();
	}

	@Override
	public String getFilePath(String uri) {
		return getItem(uri).filePath;
	}

	@Override
	public String getFileName(String uri) {
		return getItem(uri).fileName;
	}

	@Override
	public String generatePath(String uri) {
		// The hash prefix keeps two URIs that end in the same file name apart; the tail keeps only
		// letters, digits, dot, underscore and dash, so a URI ending in "a b.mp3" gives
		// "<hex>_a_b.mp3". With no slash in the URI, the whole URI is used as the tail.
		return getCacheDirPath() + "/" + Integer.toHexString(uri.hashCode()) + "_"
				+ uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
	}

	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public void setAvailable(String uri, boolean available) {
		entry(uri).available = available;
	}

	@Override
	public void setStatus(String uri, CacheState state) {
		CacheItem item = entry(uri);
		// The listener is told only on a real change, so setting the same state twice notifies
		// once.
		if (item.state != state) {
			item.state = state;
			if (callback != null) {
				callback.onStatusChanged(uri, state);
			}
		}
	}

	@Override
	public CacheState getStatus(String uri) {
		return getItem(uri).getState();
	}

	@Override
	public void setProgressStatus(String uri, int progress, CacheState state) {
		// Progress is stored first, so a listener woken by the state change already sees the new
		// progress.
		setProgress(uri, progress);
		setStatus(uri, state);
	}

	@Override
	public void setProgress(String uri, int progress) {
		entry(uri).progress = progress;
	}

	@Override
	public void setFilePath(String uri, String filePath) {
		CacheItem item = entry(uri);
		item.filePath = filePath;
		item.fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
	}

	@Override
	public void setCallback(CacheListener callback) {
		this.callback = callback;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			out.writeString(entry.getKey());
			// Each item writes itself right after its key, the order createFromParcel relies on.
			entry.getValue().writeToParcel(out, flags);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// The count is read first; a count of zero or less yields an empty map.
			for (int i = in.readInt(); i > 0; i--) {
				map.items.put(in.readString(), CacheItem.CREATOR.createFromParcel(in));
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
