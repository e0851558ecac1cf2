/*
 * Holds one cache file's entries in a HashMap that is guarded by the object's monitor. It writes
 * them in a binary layout that is shared by file storage and by Parcel transport. Writers create
 * entries on demand, while readers get an empty item for unknown URIs without adding one. Status
 * changes are reported to the optional listener.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries of one cache file, keyed by source URI. Downloads go to the app's external files folder.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	/**
	 * A shared instance that is never filled by the code here.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	/**
	 * Context the download folder is asked from; set by the service.
	 */
	static Context context;
	/**
	 * Maps each source URI to its entry. Every access is made while holding this object's lock.
	 */
	final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	CacheListener listener;

	/**
	 * Callers must already hold the lock. The first write for a URI creates its entry, so setters
	 * never fail on new keys.
	 */
	private CacheItem item(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// Unknown URIs return CacheItem.empty() without inserting it, so lookups never grow the
		// map. containsItem tells the two cases apart.
		return item != null ? item : CacheItem.empty();
	}

	public String getCacheFolder() {
		// Requires the static context to be set first. If getExternalFilesDir returns null,
		// String.valueOf turns it into the text "null".
		return String.valueOf(context.getExternalFilesDir(null));
	}

	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	public synchronized void setItemProgress(String fromUri, int progress) {
		item(fromUri).progress = progress;
	}

	/**
	 * The progress and status are set under two separate lock holds, so another thread can see the
	 * new progress before the new status.
	 */
	public void setItemStatusProgress(String fromUri, int progress, CacheState state) {
		setItemProgress(fromUri, progress);
		setItemStatus(fromUri, state);
	}

	public void setItemStatus(String fromUri, CacheState state) {
		synchronized (this) {
			item(fromUri).state = state;
		}
		// The listener is called after the lock is released, so a callback that calls back into
		// this map cannot deadlock against it.
		if (listener != null) {
			listener.onStatusChanged(fromUri, state);
		}
	}

	public synchronized void setItemPath(String fromUri, String path) {
		item(fromUri).path = path;
	}

	public synchronized void setItemComplete(String fromUri, boolean complete) {
		item(fromUri).complete = complete;
	}

	public synchronized boolean containsItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	public boolean isItemCached(String fromUri) {
		return getItem(fromUri).complete;
	}

	public CacheState getStatus(String fromUri) {
		return getItem(fromUri).state;
	}

	public String getItemPath(String fromUri) {
		return getItem(fromUri).path;
	}

	public String getItemName(String fromUri) {
		return new File(getItemPath(fromUri)).getName();
	}

	public String generateFileName(String fromUri) {
		// The prefix is a name-based UUID built from the URI bytes, so the same URI always maps to
		// the same file. For example, a URI ending in /a/song.mp3 becomes <uuid>_song.mp3 inside
		// the cache folder.
		return new File(getCacheFolder(), UUID.nameUUIDFromBytes(fromUri.getBytes()) + "_" + Uri.parse(fromUri).getLastPathSegment()).getPath();
	}

	/**
	 * Writes the entries: their count, then per entry the URI, path, state name, complete flag and progress.
	 */
	public synchronized void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeUTF(item.state.name());
			out.writeBoolean(item.complete);
			out.writeInt(item.progress);
		}
	}

	public static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// The count read first drives the loop, so a count of zero or less yields an empty map. A
		// repeated URI overwrites the fields of the earlier entry.
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = map.item(in.readUTF());
			item.path = in.readUTF();
			// The stored name must match a CacheState constant. Otherwise valueOf throws
			// IllegalArgumentException.
			item.state = CacheState.valueOf(in.readUTF());
			item.complete = in.readBoolean();
			item.progress = in.readInt();
		}
		return map;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			write(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// The parcel carries one byte array in the same layout as the file, so read can decode
		// both.
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		public AudioCacheMap createFromParcel(Parcel source) {
			try {
				return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
			} catch (IOException e) {
				// A malformed byte array surfaces as an unchecked exception, because
				// createFromParcel cannot throw IOException.
				throw new IllegalStateException(e);
			}
		}

		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
