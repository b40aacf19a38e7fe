package com.selvavel.doaa_elmayet;

/**
 * Audio files cached by id, the URI they were downloaded from.
 */
public interface CacheStore {

    interface CacheListener {
        void onStatusChanged(String id, CacheItem.Status status);
    }

    CacheItem getItem(String id);

    String getCachePath();

    void setListener(CacheListener listener);

    void setItemOffset(String id, int offset);

    void setItemOffsetStatus(String id, int offset, CacheItem.Status status);

    void setItemStatus(String id, CacheItem.Status status);

    void setItemPath(String id, String path);

    void setItemSaved(String id, boolean saved);

    boolean hasItem(String id);

    boolean isDownloaded(String id);

    CacheItem.Status getItemStatus(String id);

    String getItemPath(String id);

    String getItemName(String id);

    /**
     * A new path in the cache folder that no file holds yet. The file is not made.
     */
    String generateTempPath(String source);
}
