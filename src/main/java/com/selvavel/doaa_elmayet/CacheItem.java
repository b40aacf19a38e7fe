package com.selvavel.doaa_elmayet;

/**
 * One cached audio file: its path, playback offset, status and whether it is saved on disk.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    public String path = "";
    public int offset;
    public Status status = Status.NONE;
    public boolean saved;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
