/*
 * Downloads one file per intent on the IntentService worker thread, using the intent's extras as
 * its settings. It writes to a ".part" file beside TO_PATH and renames it to TO_PATH only once the
 * stream has been read to its end. The volatile cancelled flag is the only state shared between
 * threads: onDestroy sets it on the main thread, and the copy loop and the final checks read it.
 * Every outcome goes through broadcast(), so each reply carries the same identifying extras.
 */
package com.meldetec.gerakansenamkegel;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * An {@link IntentService} that downloads FROM_URI to TO_PATH over HTTP and broadcasts DOWNLOADING,
 * then DOWNLOADED, ERROR (with ERROR_MESSAGE) or CANCELLED, each with FROM_URI and TO_PATH.
 */
public class FileDownloader extends IntentService {
    private final static String EXTRA = "com.meldetec.gerakansenamkegel.extra.";
    private final static String BROADCAST = "com.meldetec.gerakansenamkegel.FileDownloader.broadcast.";

    // Set on the main thread when the service is stopped; the worker thread stops downloading.
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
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
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        // AUTOPLAY is only passed back in the broadcasts, so the receiver knows what to do with
        // the finished file.
        boolean autoPlay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        File file = new File(path);
        // Files are downloaded under another name and renamed when complete, so an existing file
        // is whole: without OVERWRITE it is kept.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast("DOWNLOADED", uri, path, autoPlay, null);
            return;
        }
        broadcast("DOWNLOADING", uri, path, autoPlay, null);

        // Writing to "x.mp3.part" instead of "x.mp3" means TO_PATH never holds a partly written
        // file.
        File partFile = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String acceptHeader = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, and any code but 200 ends the download; a 404
            // gives the message "HTTP 404 from " followed by the uri.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcast("ERROR", uri, path, autoPlay, "HTTP " + responseCode + " from " + uri);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg".
            // Entries in the list therefore match only when they are written in lower case.
            if ((contentType != null) && (unacceptableMimeTypes != null) &&
                    unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcast("ERROR", uri, path, autoPlay, "Unacceptable content type " + contentType + " from " + uri);
                return;
            }
            try (InputStream in = new BufferedInputStream(connection.getInputStream());
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(partFile))) {
                byte[] buffer = new byte[8192];
                int n;
                // The flag is checked before each read of up to 8192 bytes, so a cancel stops the
                // copy at the next chunk and not in the middle of a write.
                while (!cancelled && ((n = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, n);
                }
            }
            // The streams are closed here, so the data has been flushed before the file is deleted
            // or renamed.
            if (cancelled) {
                partFile.delete();
                broadcast("CANCELLED", uri, path, autoPlay, null);
            } else if (partFile.renameTo(file)) {
                broadcast("DOWNLOADED", uri, path, autoPlay, null);
            } else {
                broadcast("ERROR", uri, path, autoPlay, "Unable to write " + path);
            }
        } catch (IOException e) {
            // This also catches a malformed uri, since MalformedURLException is an IOException.
            // Deleting the file is harmless when it was never created.
            partFile.delete();
            broadcast("ERROR", uri, path, autoPlay, e.toString());
        } finally {
            // This runs on the early returns for a bad response code or content type as well.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Each broadcast action is BROADCAST plus the result name, for example the prefix followed by
     * "DOWNLOADED".
     */
    private void broadcast(String name, String uri, String path, boolean autoPlay, String errorMessage) {
        Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FROM_URI", uri);
        broadcast.putExtra(EXTRA + "TO_PATH", path);
        broadcast.putExtra(EXTRA + "AUTOPLAY", autoPlay);
        if (errorMessage != null) {
            broadcast.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(broadcast);
    }
}
