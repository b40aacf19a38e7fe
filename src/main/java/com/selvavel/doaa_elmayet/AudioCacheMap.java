/*
 * Keeps CacheItems in memory under their id strings, together with the cache folder path, and can
 * travel in a Parcel. Setters create a missing item through item(), while getters hand back a
 * fresh empty CacheItem and add nothing. Status changes go through changeStatus, which calls the
 * listener only when the value really changes. Parcelling writes cachePath, the item count, then
 * for each item its id, path, offset, status name and saved flag; the private constructor reads
 * them back in that exact order.
 */
package com.selvavel.doaa_elmayet;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * CacheStore that keeps its items in memory, keyed by id, with the folder their files go in.
 * Every setter adds the item when it is missing. The listener is not parcelled.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * Built when the class loads, so loading AudioCacheMap already needs
     * AudioCacheApplication.context to be set.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Insertion order is kept, so the parcel lists items in the order they were first set, and the
     * rebuilt map keeps that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private final String cachePath;
    private CacheListener listener;

    public AudioCacheMap() {
        // The "audio" folder under the app cache dir. It is not created here; callers make it
        // before writing files into it.
        cachePath = new File(AudioCacheApplication.context.getCacheDir(), "audio").getPath();
    }

    private AudioCacheMap(Parcel in) {
        // Must mirror writeToParcel field for field; any change to one side has to be made on the
        // other.
        cachePath = in.readString();
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String id = in.readString();
            item.path = in.readString();
            item.offset = in.readInt();
            // An unknown status name makes valueOf throw IllegalArgumentException, which
            // AudioCacheLoader catches and reports as ERROR.
            item.status = CacheItem.Status.valueOf(in.readString());
            item.saved = in.readInt() != 0;
            items.put(id, item);
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(cachePath);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            out.writeInt(item.offset);
            // Stored by name, not ordinal, so reordering the enum keeps saved data readable, but
            // renaming a constant does not.
            out.writeString(item.status.name());
            out.writeInt(item.saved? 1 : 0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private CacheItem item(String id) {
        CacheItem item = items.get(id);
        if (item == null) {
            item = new CacheItem();
            items.put(id, item);
        }
        return item;
    }

    private void changeStatus(String id, CacheItem item, CacheItem.Status status) {
        // Setting the status an item already has is silent. For example, NONE on a new item fires
        // nothing.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(id, status);
            }
        }
    }

    @Override
    public CacheItem getItem(String id) {
        CacheItem item = items.get(id);
        // The empty item is not stored, so writing to it leaves the map unchanged and hasItem
        // stays false.
        return item != null? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        return cachePath;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemOffset(String id, int offset) {
        item(id).offset = offset;
    }

    @Override
    public void setItemOffsetStatus(String id, int offset, CacheItem.Status status) {
        CacheItem item = item(id);
        item.offset = offset;
        changeStatus(id, item, status);
    }

    @Override
    public void setItemStatus(String id, CacheItem.Status status) {
        changeStatus(id, item(id), status);
    }

    @Override
    public void setItemPath(String id, String path) {
        item(id).path = path;
    }

    @Override
    public void setItemSaved(String id, boolean saved) {
        item(id).saved = saved;
    }

    @Override
    public boolean hasItem(String id) {
        return items.containsKey(id);
    }

    @Override
    public boolean isDownloaded(String id) {
        return getItem(id).saved;
    }

    @Override
    public CacheItem.Status getItemStatus(String id) {
        return getItem(id).status;
    }

    @Override
    public String getItemPath(String id) {
        return getItem(id).path;
    }

    @Override
    public String getItemName(String id) {
        String name = Uri.parse(id).getLastPathSegment();
        return name != null? name : "";
    }

    @Override
    public String generateTempPath(String source) {
        File file;
        do {
            // Names look like a random UUID, "_", then the source's last segment. The loop draws
            // again if that file already exists.
            file = new File(cachePath, UUID.randomUUID() + "_" + getItemName(source));
        } while (file.exists());
        return file.getPath();
    }
}
