package com.meldetec.gerakansenamkegel;

import java.io.Serializable;

/**
 * An entry of the audio cache.
 */
public class CacheItem implements Serializable {
    /**
     * Changing this number makes cache files already written fail to read.
     */
    private static final long serialVersionUID = 1L;

    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    int value;
    Status status = Status.NONE;
    String path = "";
    boolean downloaded;

    /** A new item, with no status, path or value. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
