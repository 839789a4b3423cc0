/*
 * Robolectric tests of AudioCacheService, with a loopback HTTP server answering every download.
 * The service under test never runs its helper services on its own: each test sends a command
 * through the controller, then runStartedService takes the helper the service asked to start
 * (FileDownloader, AudioCacheSaver or AudioCacheLoader), runs it, and waits on the main looper for
 * its result broadcast. Assertions then read item status, path and flags from the service, the
 * downloaded files, the headers the server saw and the broadcasts recorded by the shadow
 * application.
 */
package com.meldetec.gerakansenamkegel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes that each test joins with a suffix, e.g. EXTRA + "FROM_URI" or BROADCAST +
     * "DOWNLOADED".
     */
    private static final String EXTRA = "com.meldetec.gerakansenamkegel.extra.";
    private static final String ACTION = "com.meldetec.gerakansenamkegel.AudioCache.action.";
    private static final String BROADCAST = "com.meldetec.gerakansenamkegel.AudioCache.broadcast.";
    /**
     * Body served for every non-HTML path, compared byte for byte with the file the downloader
     * writes.
     */
    private static final byte[] AUDIO = "ID3 audio bytes".getBytes(StandardCharsets.US_ASCII);

    private HttpServer server;
    /**
     * Filled on the server's thread, one entry per request, so an empty list means no request
     * reached the server.
     */
    private final List<String> acceptHeaders = new ArrayList<>();
    private String audioUri;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            // A path ending in ".html" returns a page typed text/html so the downloader's
            // rejection can be tested; any other path returns AUDIO as audio/mpeg.
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = page ? "<html></html>".getBytes(StandardCharsets.US_ASCII) : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Built from the port actually bound, since it differs from run to run.
        audioUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/warm_up.mp3";
        app = RuntimeEnvironment.getApplication();
        // Only onCreate runs here; each test drives onStartCommand through command().
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void downloadFetchesTheFileOnceAndMarksTheItemDownloaded() throws Exception {
        // The DOWNLOAD command only queues the item and starts FileDownloader, so the status stays
        // QUEUED until that service is run.
        command(download(audioUri));
        assertEquals(CacheItem.Status.QUEUED, service.getItemStatus(audioUri));

        runStartedService(FileDownloader.class, BROADCAST + "DOWNLOADED");
        assertEquals("audio/*", acceptHeaders.get(0));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItemStatus(audioUri));
        assertTrue(service.getItem(audioUri).downloaded);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(audioUri)).toPath()));
        assertTrue(broadcast(BROADCAST + "DOWNLOADING") != null);
        // The AUTOPLAY flag set by download() comes back on the DOWNLOADED broadcast.
        assertTrue(broadcast(BROADCAST + "DOWNLOADED").getBooleanExtra(EXTRA + "AUTOPLAY", false));

        // A second download of a cached item answers at once with ALREADY_IN_CACHE and its path,
        // and starts no other service.
        command(download(audioUri));
        assertEquals(service.getItemPath(audioUri), broadcast(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception {
        String pageUri = audioUri.replace(".mp3", ".html");
        command(download(pageUri));

        runStartedService(FileDownloader.class, BROADCAST + "ERROR");
        assertEquals(CacheItem.Status.ERROR, service.getItemStatus(pageUri));
        Intent error = broadcast(BROADCAST + "ERROR");
        assertEquals(pageUri, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        // After the rejected HTML answer no file is left at the item's path.
        assertFalse(new File(service.getItemPath(pageUri)).exists());
    }

    @Test
    public void downloaderKeepsAnExistingFileUnlessToldToOverwrite() throws Exception {
        // A one-byte file stands in the way of the download.
        File file = new File(app.getFilesDir(), "kept.mp3");
        Files.write(file.toPath(), new byte[] {1});
        Intent intent = new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", audioUri).putExtra(EXTRA + "TO_PATH", file.getPath());

        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // Called directly on this thread, so the result can be checked as soon as it returns.
        downloader.onHandleIntent(intent);
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(file.toPath()));
        // The existing file is kept and no request is even sent to the server.
        assertTrue(acceptHeaders.isEmpty());

        // With OVERWRITE set, the same intent downloads again and replaces the file.
        downloader.onHandleIntent(intent.putExtra(EXTRA + "OVERWRITE", true));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void deleteRemovesTheFileAndMakesTheItemReady() throws Exception {
        command(download(audioUri));
        runStartedService(FileDownloader.class, BROADCAST + "DOWNLOADED");
        File file = new File(service.getItemPath(audioUri));

        command(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", audioUri));
        // Deletion finishes off the main thread and is observed only through its DELETED
        // broadcast.
        MainLooper.idleUntil(() -> broadcast(BROADCAST + "DELETED") != null);
        assertFalse(file.exists());
        assertEquals(CacheItem.Status.READY, service.getItemStatus(audioUri));
        assertFalse(service.getItem(audioUri).downloaded);
    }

    @Test
    public void deleteEndingAfterDestroyStillReportsTheDeletion() throws Exception {
        command(download(audioUri));
        runStartedService(FileDownloader.class, BROADCAST + "DOWNLOADED");
        File file = new File(service.getItemPath(audioUri));

        command(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", audioUri));
        // The service is destroyed right after the delete command; the deletion still completes
        // and is broadcast.
        controller.destroy();
        MainLooper.idleUntil(() -> broadcast(BROADCAST + "DELETED") != null);
        assertFalse(file.exists());
    }

    @Test
    public void loadRequestedWhileSavingStartsAfterTheSave() throws Exception {
        // Gives the item a status so the saver has something to write.
        service.setItemStatus(audioUri, CacheItem.Status.READY);
        command(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "audio.cache"));
        command(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "audio.cache"));
        // Only the saver has been started; the load waits instead of starting a second service at
        // once.
        assertEquals(1, shadowOf(app).getAllStartedServices().size());

        runStartedService(AudioCacheSaver.class, BROADCAST + "SAVED");
        // The loader is started only once the save has finished, and then is the next service in
        // the queue.
        runStartedService(AudioCacheLoader.class, BROADCAST + "LOADED");
        assertEquals(CacheItem.Status.READY, service.getItemStatus(audioUri));
    }

    @Test
    public void savedCacheLoadsBackAndIsSavedAgainOnDestroy() throws Exception {
        service.setItemPath(audioUri, "/cache/warm_up.mp3");
        service.setItemDownloaded(audioUri, true);
        service.setItemStatus(audioUri, CacheItem.Status.DOWNLOADED);
        command(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "audio.cache"));
        runStartedService(AudioCacheSaver.class, BROADCAST + "SAVED");
        assertEquals("audio.cache", broadcast(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A fresh service instance, so any item it holds can only have come from the file.
        AudioCacheService loaded = load("audio.cache");
        assertEquals("audio.cache", broadcast(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getItemStatus(audioUri));
        assertEquals("/cache/warm_up.mp3", loaded.getItemPath(audioUri));
        assertTrue(loaded.containsItem(audioUri));

        loaded.setItemStatus(audioUri, CacheItem.Status.READY);
        loaded.onDestroy();
        // Destroying the loaded service saves the cache again; this wait uses the saver's own
        // action name rather than BROADCAST.
        runStartedService(AudioCacheSaver.class, "com.meldetec.gerakansenamkegel.AudioCacheSaver.broadcast.SAVED");
        // The READY status set just before destroying is what a new load reads back.
        assertEquals(CacheItem.Status.READY, load("audio.cache").getItemStatus(audioUri));
    }

    @Test
    public void loadOfAMissingFileEndsInError() throws Exception {
        command(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"));
        // A missing file ends in ERROR and no LOADED broadcast.
        runStartedService(AudioCacheLoader.class, BROADCAST + "ERROR");
        assertNull(broadcast(BROADCAST + "LOADED"));
    }

    @Test
    public void boundClientSetsStatusesThatAreBroadcastAndReported() {
        // The binder hands back the very service instance that was bound.
        AudioBinder<?> binder = (AudioBinder<?>) service.onBind(new Intent(app, AudioCacheService.class));
        AudioCacheService bound = (AudioCacheService) binder.getService();
        assertSame(service, bound);
        List<String> changes = new ArrayList<>();
        // Each status change is recorded as "<uri> <status>".
        bound.setListener((itemUri, newStatus) -> changes.add(itemUri + " " + newStatus));

        bound.setItemStatus(audioUri, CacheItem.Status.READY);
        Intent statusChange = broadcast(BROADCAST + "STATUS_CHANGE");
        assertEquals("READY", statusChange.getStringExtra(EXTRA + "STATUS"));
        assertEquals(audioUri, statusChange.getStringExtra(EXTRA + "FILE"));
        // One status change triggers both the STATUS_CHANGE broadcast and exactly one listener
        // call.
        assertEquals(List.of(audioUri + " READY"), changes);
    }

    private AudioCacheService load(String filename) throws InterruptedException {
        AudioCacheService loader = Robolectric.buildService(AudioCacheService.class).create().get();
        // Start id 1 and flags 0 are passed straight to onStartCommand on the new instance.
        loader.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", filename), 0, 1);
        runStartedService(AudioCacheLoader.class, BROADCAST + "LOADED");
        return loader;
    }

    private static Intent download(String uri) {
        // AUTOPLAY true lets downloadFetchesTheFileOnceAndMarksTheItemDownloaded check that the
        // flag is carried through.
        return new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true);
    }

    private void command(Intent intent) {
        // Every command uses flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** The newest broadcast of that action, or null. */
    private Intent broadcast(String action) {
        // Scans from the end, so if two DOWNLOADED broadcasts were sent, the later one is
        // returned.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /** Runs the service that was started last as Android does, until the result is broadcast. */
    private void runStartedService(Class<? extends Service> serviceClass, String result) throws InterruptedException {
        // Consumes the oldest start request still queued in the shadow application, which is why
        // tests run helpers in the order they were started.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // The receiver is registered before the service starts, so a result broadcast sent quickly
        // is not missed.
        List<Intent> received = MainLooper.receive(app, result);
        Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
        // Fails with "timed out" if the result does not arrive within MainLooper's limit.
        MainLooper.idleUntil(() -> !received.isEmpty());
    }
}
