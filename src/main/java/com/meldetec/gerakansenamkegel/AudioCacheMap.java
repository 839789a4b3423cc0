package com.meldetec.gerakansenamkegel;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * The audio cache kept in memory. It is sent to AudioCacheSaver and back from AudioCacheLoader
 * as a Parcelable, and its items are written to its file as a Serializable.
 */
public class AudioCacheMap implements CacheBackend, Parcelable {
    /**
     * All users of EMPTY share this one instance, so its setters change it for every one of them.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items;
    /**
     * The listener is written to neither the file nor the parcel, so a map read back has none.
     */
    private CacheListener listener;

    public AudioCacheMap() {
        this(new HashMap<String, CacheItem>());
    }

    private AudioCacheMap(HashMap<String, CacheItem> items) {
        this.items = items;
    }

    // The item of the uri, added when the cache has none yet.
    private CacheItem item(String itemUri) {
        CacheItem item = items.get(itemUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(itemUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String itemUri) {
        // Unlike item(), this never adds an entry, so hasItem() stays false for an unknown uri.
        CacheItem item = items.get(itemUri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The app's folder on the external storage, which it may write without a permission.
     */
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.meldetec.gerakansenamkegel/cache/audio").getAbsolutePath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemValue(String itemUri, int value) {
        item(itemUri).value = value;
    }

    @Override
    public void setItemValueAndStatus(String itemUri, int value, CacheItem.Status status) {
        // The value is stored before the status, so a listener told of the change already sees the
        // new value.
        setItemValue(itemUri, value);
        setItemStatus(itemUri, status);
    }

    @Override
    public void setItemStatus(String itemUri, CacheItem.Status status) {
        CacheItem item = item(itemUri);
        // Setting the same status again does not call the listener.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(itemUri, status);
            }
        }
    }

    @Override
    public void setItemPath(String itemUri, String path) {
        // Null is stored as "", the same as the path of a new item.
        item(itemUri).path = path != null ? path : "";
    }

    @Override
    public void setItemDownloaded(String itemUri, boolean downloaded) {
        item(itemUri).downloaded = downloaded;
    }

    @Override
    public boolean hasItem(String itemUri) {
        return items.containsKey(itemUri);
    }

    @Override
    public boolean containsItem(String uri) {
        // This goes by the downloaded flag, not by whether an item exists; hasItem() answers that.
        return getItem(uri).downloaded;
    }

    @Override
    public CacheItem.Status getItemStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getItemPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getItemName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // A uri with no path segments, such as one with an empty path, gives "".
        return name != null ? name : "";
    }

    /**
     * The uri's hash before its file name keeps files of the same name from different places apart.
     */
    @Override
    public String generateItemPath(String uri) {
        // A uri ending in /x.mp3 becomes <hex of its hashCode>_x.mp3. A negative hash prints as
        // eight hex digits.
        return new File(getCacheDirectory(), Integer.toHexString(uri.hashCode()) + "_" + getItemName(uri)).getAbsolutePath();
    }

    /** Writes the items to the cache's file. */
    void write(ObjectOutputStream out) throws IOException {
        // The map is the whole file, and read() expects exactly this one object.
        out.writeObject(items);
    }

    /** The cache that write() wrote. */
    @SuppressWarnings("unchecked")
    static AudioCacheMap read(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Only the HashMap type is checked here; a wrong key or value type fails later, where an
        // item is used.
        return new AudioCacheMap((HashMap<String, CacheItem>) in.readObject());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds the serialized map, the same form as the file.
        dest.writeSerializable(items);
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel source) {
            return new AudioCacheMap((HashMap<String, CacheItem>) source.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
