package com.meldetec.gerakansenamkegel;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * An {@link IntentService} that writes the AUDIO_CACHE map to the app's private file FILENAME and
 * broadcasts SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private final static String EXTRA = "com.meldetec.gerakansenamkegel.extra.";

    // Set on the main thread when the service is stopped before the worker thread writes.
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        String result = "SAVED";
        // cancelled is checked only once, before writing, so a stop after this point still ends in
        // SAVED or ERROR.
        if (cancelled) {
            result = "CANCELLED";
        } else if ((cache == null) || (filename == null) || filename.isEmpty()) {
            result = "ERROR";
        } else {
            // MODE_PRIVATE replaces any earlier file of that name.
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
                cache.write(out);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.meldetec.gerakansenamkegel.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is sent even when it is null, so receivers may get a null extra.
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
