package com.meldetec.gerakansenamkegel;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * The app's memory cache of decoded images, keyed by their asset url.
 */
public final class BitmapCache {
    private static BitmapCache instance;

    private final Resources resources;
    private final LruCache<String, Bitmap> bitmaps;

    /**
     * For example, a maxMemory of 64 MB gives a limit of 8192 KB.
     */
    private BitmapCache(Context context) {
        resources = context.getResources();
        // an eighth of the memory the app may use, counted in kilobytes
        bitmaps = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String url, Bitmap bitmap) {
                // This counts in the same kilobytes as the limit. A 1000x1000 ARGB_8888 bitmap has
                // 4,000,000 bytes, which counts as 3906; anything under 1 KB counts as 0.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static synchronized BitmapCache getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the cache does not hold on to the first activity
            // that asked.
            instance = new BitmapCache(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the cached image of the url, or null after starting the task that loads it.
     */
    public BitmapDrawable getDrawable(String url, ImageLoadTask task) {
        Bitmap bitmap = bitmaps.get(url);
        if (bitmap != null) {
            return new BitmapDrawable(resources, bitmap);
        }
        // An AsyncTask runs once only, so callers pass a new task on each call. A miss starts it
        // even when another task for the url is running.
        task.execute();
        return null;
    }

    void put(String url, Bitmap bitmap) {
        bitmaps.put(url, bitmap);
    }
}
