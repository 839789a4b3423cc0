package com.meldetec.gerakansenamkegel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads an image asset off the main thread, caches it and shows it in the view, unless the view
 * has been bound to another url meanwhile (its tag holds the url it waits for).
 */
public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
    private final ImageView imageView;
    private final String url;

    public ImageLoadTask(ImageView imageView, String url) {
        this.imageView = imageView;
        this.url = url;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // The url is a path inside the app's assets.
        try (InputStream in = imageView.getContext().getAssets().open(url)) {
            // decodeStream gives null for data it cannot decode, and then nothing is cached or
            // shown.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            // The bitmap is cached even when the view has moved on, so the next request for the
            // url is a hit.
            BitmapCache.getInstance(imageView.getContext()).put(url, bitmap);
            if (url.equals(imageView.getTag())) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
