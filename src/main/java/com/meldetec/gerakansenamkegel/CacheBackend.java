package com.meldetec.gerakansenamkegel;

/**
 * The store of the audio cache's items, keyed by the uri they are downloaded from.
 */
public interface CacheBackend {

    /** Told of each change of an item's status. */
    interface CacheListener {
        /**
         * AudioCacheMap calls this on the thread that set the status, and only when the status
         * really changes.
         */
        void onStatusChanged(String itemUri, CacheItem.Status newStatus);
    }

    /** The item, or an empty one when the cache has none for the uri. */
    CacheItem getItem(String itemUri);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    /**
     * In AudioCacheMap, the setters add an item when the uri has none, and the getters never add
     * one.
     */
    void setItemValue(String itemUri, int value);

    void setItemValueAndStatus(String itemUri, int value, CacheItem.Status status);

    void setItemStatus(String itemUri, CacheItem.Status status);

    void setItemPath(String itemUri, String path);

    void setItemDownloaded(String itemUri, boolean downloaded);

    /** Whether the cache has an item for the uri. */
    boolean hasItem(String itemUri);

    /** Whether the item of the uri has been downloaded into the cache. */
    boolean containsItem(String uri);

    CacheItem.Status getItemStatus(String uri);

    /** The path of the item's file, or "" when it has none. */
    String getItemPath(String uri);

    /** The file name of the uri. */
    String getItemName(String uri);

    /** A path in the cache directory for the uri's file. */
    String generateItemPath(String uri);
}
