package com.meldetec.gerakansenamkegel;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * An {@link IntentService} that reads the audio cache from the app's private file FILENAME and
 * broadcasts LOADED with AUDIO_CACHE and FILENAME, or ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheLoader extends IntentService {
    private final static String EXTRA = "com.meldetec.gerakansenamkegel.extra.";

    // Set on the main thread when the service is stopped while the worker thread reads.
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped, and no broadcast is sent for it.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = null;
        // A missing or unreadable file, or a stream holding another type, leaves cache null, and
        // that is reported as ERROR.
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(openFileInput(filename)))) {
            cache = AudioCacheMap.read(in);
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
        }
        // CANCELLED wins over both outcomes, so a cache read before the stop is still discarded.
        String result = cancelled ? "CANCELLED" : ((cache == null) ? "ERROR" : "LOADED");
        Intent broadcast = new Intent("com.meldetec.gerakansenamkegel.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        // Only LOADED carries the map; ERROR and CANCELLED carry FILENAME alone.
        if ("LOADED".equals(result)) {
            broadcast.putExtra(EXTRA + "AUDIO_CACHE", cache);
        }
        sendBroadcast(broadcast);
    }
}
