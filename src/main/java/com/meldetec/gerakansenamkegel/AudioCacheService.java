/*
 * Keeps an in-memory cache of audio items, answers the CacheBackend calls by delegating to it, and
 * coordinates the separate FileDownloader, AudioCacheSaver, AudioCacheLoader services and a delete
 * task. onStartCommand sends each action to downloadItem, deleteItem, startSave or startLoad,
 * which start that work. Results come back as broadcasts to three receivers registered in
 * onCreate; these update the cache items and send AudioCache broadcasts of their own. Every status
 * change in the cache is broadcast as STATUS_CHANGE and passed to the outside listener. Saving and
 * loading share flags, so a load asked for during a save waits until the save ends. onDestroy
 * starts a save of the loaded cache and then drops the cache.
 */
package com.meldetec.gerakansenamkegel;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that holds the audio cache, downloads and deletes cached files, saves and loads the cache
 * and broadcasts the state of its items.
 **/
public class AudioCacheService extends Service implements CacheBackend {

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Path of the save in progress, or empty. startSave skips a repeat request for this path, and
     * the saver receiver acts only on results whose FILENAME equals it.
     */
    private String savingFileName;
    /**
     * True from startSave until the saver receiver handles SAVED, CANCELLED or ERROR for
     * savingFileName; while it is true, startLoad defers loads into pendingLoadFileName.
     */
    private boolean saving;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Path of the load in progress, or empty; loader results for any other path are ignored.
     */
    private String loadingFileName;
    private boolean loading;
    /**
     * Set only when the loader reports LOADED, so onDestroy saves back to the file the current
     * cache came from; while it is empty, startSave ignores the onDestroy call.
     */
    String loadedFileName = "";
    /**
     * Holds at most one deferred load: a second load asked for during the same save replaces the
     * first.
     */
    String pendingLoadFileName = "";
    /**
     * Replaced by the map parceled in a LOADED broadcast and set to null in onDestroy. startSave
     * casts it to AudioCacheMap, so any other CacheBackend stored here makes that cast throw.
     */
    CacheBackend cache = new AudioCacheMap();
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set from outside through setListener; the cache's own listener, attached in onCreate and
     * after each load, forwards to it.
     */
    private CacheBackend.CacheListener listener;  // called after a status change has been broadcast
    private final Handler handler = new Handler();

    /**
     * This and the other delegating methods check cache for null because onDestroy clears it; they
     * then return an empty item, an empty string, false or Status.NONE, and setters do nothing.
     */
    @Override
    public final CacheItem getItem(String itemUri)
    {
        return cache != null ? cache.getItem(itemUri) : CacheItem.empty();
    }
    @Override
    public final String getCacheDirectory()
    {
        return cache != null ? cache.getCacheDirectory() : "";
    }
    @Override
    public final void setListener(CacheListener listener)
    {
        this.listener = listener;
    }
    @Override
    public final void setItemValue(String itemUri, int value)
    {
        if(cache != null) {
            cache.setItemValue(itemUri, value);
        }
    }
    @Override
    public final void setItemValueAndStatus(String itemUri, int value, CacheItem.Status status)
    {
        if(cache != null) {
            cache.setItemValueAndStatus(itemUri, value, status);
        }
    }
    @Override
    public final void setItemStatus(String itemUri, CacheItem.Status status)
    {
        if(cache != null) {
            cache.setItemStatus(itemUri, status);
        }
    }
    @Override
    public final void setItemPath(String itemUri, String path)
    {
        if(cache != null) {
            cache.setItemPath(itemUri, path);
        }
    }
    @Override
    public final void setItemDownloaded(String itemUri, boolean downloaded)
    {
        if(cache != null) {
            cache.setItemDownloaded(itemUri, downloaded);
        }
    }

    /**
     * Returns true when the file is already cached or a download has been requested, and false for
     * a null cache, a null or empty uri, or no network. A true result doesn't mean the file is
     * present yet; the outcome arrives later as broadcasts from FileDownloaderReceiver.
     */
    public final boolean downloadItem(final String uri, boolean overwrite, boolean autoPlay)
    {
        if(cache != null && uri != null && uri.length() > 0) {
            // The file-exists check runs before the network check, so an item already on disk is
            // reported READY even offline; with overwrite true this path is skipped and a new
            // download always follows.
            if(!overwrite && cache.containsItem(uri)) {
                String path = cache.getItemPath(uri);
                if(new File(path).exists()) {
                    cache.setItemStatus(uri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    // No download starts here; receivers get the existing path and the autoplay
                    // flag directly, as they would after a finished download.
                    intent.setAction("com.meldetec.gerakansenamkegel.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.meldetec.gerakansenamkegel.extra.FROM_URI", uri);  // uri of the source file
                    intent.putExtra("com.meldetec.gerakansenamkegel.extra.TO_PATH", path);  // path of the destination file
                    intent.putExtra("com.meldetec.gerakansenamkegel.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            if(!NetworkUtils.isAvailable()) {
                return false;
            }
            // Setting QUEUED first fires the status listener, so STATUS_CHANGE goes out before the
            // downloader has even started.
            cache.setItemStatus(uri, CacheItem.Status.QUEUED);
            new File(cache.getCacheDirectory()).mkdirs();  // ensure folder is created
            // A new path is made on every download, so a redownload may point the item at a
            // different file than before.
            String path = cache.generateItemPath(uri);
            cache.setItemPath(uri, path);
            // launch the download service
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.meldetec.gerakansenamkegel.extra.FROM_URI", uri);  // uri of the source file
            intent.putExtra("com.meldetec.gerakansenamkegel.extra.TO_PATH", cache.getItemPath(uri));  // path of the destination file
            intent.putExtra("com.meldetec.gerakansenamkegel.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.meldetec.gerakansenamkegel.extra.AUTOPLAY", autoPlay);
            intent.putExtra("com.meldetec.gerakansenamkegel.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.meldetec.gerakansenamkegel.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableMimeTypes);
            // Only starts FileDownloader; DOWNLOADING, DOWNLOADED, CANCELLED and ERROR come back
            // to FileDownloaderReceiver, which changes the item's status.
            startService(intent);
            return true;
        }
        return false;
    }
    /**
     * A generic ERROR with an empty FILE and no ERROR_MESSAGE. The receivers use it when no item
     * or message can be named.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.meldetec.gerakansenamkegel.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.gerakansenamkegel.extra.FILE", "");
        sendBroadcast(intent);
    }
    /**
     * The status travels as its enum name, so a receiver can turn it back with
     * CacheItem.Status.valueOf.
     */
    final void broadcastStatusChange(String itemUri, CacheItem.Status status)
    {
        Intent intent = new Intent();
        intent.setAction("com.meldetec.gerakansenamkegel.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.gerakansenamkegel.extra.STATUS", status.name());
        intent.putExtra("com.meldetec.gerakansenamkegel.extra.FILE", itemUri);
        sendBroadcast(intent);
    }
    @Override
    public final boolean hasItem(String itemUri)
    {
        return cache != null ? cache.hasItem(itemUri) : false;
    }
    @Override
    public final boolean containsItem(String uri)
    {
        return cache != null ? cache.containsItem(uri) : false;
    }
    @Override
    public final CacheItem.Status getItemStatus(String uri)
    {
        return cache != null ? cache.getItemStatus(uri) : CacheItem.Status.NONE;
    }
    @Override
    public final String getItemPath(String uri)
    {
        return cache != null ? cache.getItemPath(uri) : "";
    }
    @Override
    public final String getItemName(String uri)
    {
        return cache != null ? cache.getItemName(uri) : "";
    }
    @Override
    public final String generateItemPath(String uri)
    {
        return cache != null ? cache.generateItemPath(uri) : "";
    }
    /**
     * Silently ignores an empty path or a null cache. A save to a different path while one is
     * running starts a second saver and moves savingFileName to it, so the earlier save's result
     * is then ignored.
     */
    final void startSave(String path) {
        if (path != null && path.length() > 0 && cache != null)
        {
            if (!path.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The whole map goes in the intent extra, so the saver works on its own parceled
                // copy rather than on the live cache.
                intent.putExtra("com.meldetec.gerakansenamkegel.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                intent.putExtra("com.meldetec.gerakansenamkegel.extra.FILENAME", path);
                saving = true;
                savingFileName = path;
                startService(intent);
            }
        }
    }
    /**
     * Example: a save of A is running and a load of B is asked for, so B is parked in
     * pendingLoadFileName and nothing starts. When the saver reports on A, its receiver calls
     * startLoad(B), which launches the loader and clears the pending name.
     */
    final void startLoad(String path) {
        if (path != null && path.length() > 0 && cache != null)
        {
            // A repeat request for the load already in progress is dropped.
            if (!path.equals(loadingFileName)) {
                // A load requested while saving waits until the saver receiver starts it, so the
                // file is not read while it is being written.
                if (saving) {
                    pendingLoadFileName = path;
                    return;
                }
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.meldetec.gerakansenamkegel.extra.FILENAME", path);
                loading = true;
                loadingFileName = path;
                startService(intent);
                // Clears the deferred name once that same load has actually been started.
                if (path.equals(pendingLoadFileName))
                    pendingLoadFileName = "";
            }
        }
    }

    /**
     * Returns false for a null cache, an empty uri, no network or an item not in the cache, and
     * true otherwise. A true result means the item needs no file work or deletion has been
     * started; the outcome arrives as a DELETED or ERROR broadcast.
     */
    public final boolean deleteItem(final String uri)
    {
        if (cache == null || uri == null || uri.length() == 0 || !NetworkUtils.isAvailable())
            return false;
        if(!cache.containsItem(uri))
            return false;  // item is not in the cache
        final String path = cache.getItemPath(uri);
        // An item with no path counts as deleted, and its flags and status are left as they are.
        if (path == null || path.length() == 0)
            return true;  // no file to delete
        // A missing file is treated as already deleted: the item is marked not downloaded and
        // READY at once, and no DELETED broadcast is sent.
        if(!new File(path).exists()) {
            cache.setItemDownloaded(uri, false);
            cache.setItemStatus(uri, CacheItem.Status.READY);
            return true;  // dont try to delete non-existent file, consider it deleted already
        }
        // The task deletes the file at path and reports back through onComplete; uri and path are
        // final so the callback can use them.
        new AudioDeleteTask(new AudioDeleteTask.DeleteCallback() {
            @Override
            public final void onComplete(boolean success) {
                if (success) {
                    // The service's own setters, because cache is null once the service has been
                    // destroyed.
                    setItemDownloaded(uri, false);
                    setItemStatus(uri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.meldetec.gerakansenamkegel.AudioCache.broadcast.DELETED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.meldetec.gerakansenamkegel.extra.FROM_URI", uri);  // uri of the source file
                    intent.putExtra("com.meldetec.gerakansenamkegel.extra.TO_PATH", path);  // path of the deleted file
                    sendBroadcast(intent);
                } else {
                    // The message names the file path, while FILE carries the item's uri so
                    // receivers can match it to their item.
                    String msg = getString(R.string.unable_to_delete_file, path);
                    Intent intent = new Intent();
                    intent.setAction("com.meldetec.gerakansenamkegel.AudioCache.broadcast.ERROR");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.meldetec.gerakansenamkegel.extra.ERROR_MESSAGE", msg);
                    intent.putExtra("com.meldetec.gerakansenamkegel.extra.FILE", uri);
                    sendBroadcast(intent);
                }
            }
        }).execute(path);

        return true;
    }
    /**
     * Shared by the saver and loader receivers; FILENAME tells which cache file was cancelled.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.meldetec.gerakansenamkegel.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.gerakansenamkegel.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind get this service instance through the binder and call its methods
        // directly.
        return new AudioBinder<AudioCacheService>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // we keep the broadcast receiver to process completion of file downloads
        return true;  // true to have onRebind() called
    }
    @Override
    public void onCreate() {

        // Makes a fresh map if the cache is missing or is the shared EMPTY instance, so the
        // listener below is never attached to that shared object.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Each status change on an item broadcasts STATUS_CHANGE first and then reaches the
        // outside listener; downloadItem, deleteItem and the receivers rely on this for their
        // status broadcasts.
        cache.setListener(new CacheBackend.CacheListener() {
            @Override
            public final void onStatusChanged(String itemUri, CacheItem.Status newStatus) {
                broadcastStatusChange(itemUri, newStatus);
                if(listener != null) {
                    listener.onStatusChanged(itemUri, newStatus);
                }
            }
        });
        // Receivers are made only when their field is null; onDestroy sets the fields back to
        // null, so each created service registers exactly one of each.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.gerakansenamkegel.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.meldetec.gerakansenamkegel.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.meldetec.gerakansenamkegel.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.meldetec.gerakansenamkegel.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.gerakansenamkegel.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.meldetec.gerakansenamkegel.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.meldetec.gerakansenamkegel.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // A newly registered saver receiver starts with no save in progress; the loader
                // state below is reset the same way.
                saving = false;
                savingFileName = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.gerakansenamkegel.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.meldetec.gerakansenamkegel.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.meldetec.gerakansenamkegel.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }
    /**
     * On Android 13 (TIRAMISU) and later the receiver is registered as not exported, so broadcasts
     * sent from other apps don't reach it; older versions use the call without flags.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
    @Override
    public void onDestroy() {
        // Receivers are removed first, so no result broadcast reaches this service after it is
        // destroyed.
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Must run before cache is set to null, because startSave returns at once for a null
        // cache; it does nothing when no load has completed.
        startSave(loadedFileName);  // save the currently loaded cache
        if(cache != null) {
            cache.setListener(null);
        }
        // From here on the delegating methods return defaults, and the delete callback's setters
        // do nothing.
        cache = null;
    }

    /**
     * Handles the START, SAVE_CACHE, LOAD_CACHE, SET_ITEM, DOWNLOAD and DELETE actions.
     *
     * @return always START_NOT_STICKY
     **/
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the six action strings below do anything; any other action falls through and
        // returns START_NOT_STICKY.
        String action = intent.getAction();
        if(action.equals("com.meldetec.gerakansenamkegel.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.meldetec.gerakansenamkegel.AudioCache.action.SAVE_CACHE"))
        {
            String path = intent.getStringExtra("com.meldetec.gerakansenamkegel.extra.FILENAME");
            // Without a FILENAME, save and load both use this one default file, so a plain save
            // followed by a plain load round-trips the cache.
            if (path == null || path.length() == 0)
                path = "com.meldetec.gerakansenamkegel_cache.dat";
            startSave(path);
        }
        else if (action.equals("com.meldetec.gerakansenamkegel.AudioCache.action.LOAD_CACHE"))
        {
            String path = intent.getStringExtra("com.meldetec.gerakansenamkegel.extra.FILENAME");
            if (path == null || path.length() == 0)
                path = "com.meldetec.gerakansenamkegel_cache.dat";
            startLoad(path);
        }
        else if (action.equals("com.meldetec.gerakansenamkegel.AudioCache.action.SET_ITEM"))
        {
            // nothing to do
        }
        else if (action.equals("com.meldetec.gerakansenamkegel.AudioCache.action.DOWNLOAD"))
        {
            String uri = intent.getStringExtra("com.meldetec.gerakansenamkegel.extra.FROM_URI");
            // Both flags default to false, so a DOWNLOAD intent with only FROM_URI reuses a cached
            // file and doesn't autoplay.
            boolean overwrite = intent.getBooleanExtra("com.meldetec.gerakansenamkegel.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.meldetec.gerakansenamkegel.extra.AUTOPLAY", false);
            // The return value is dropped; callers who start the service learn the outcome only
            // from broadcasts.
            downloadItem(uri, overwrite, autoPlay);
        }
        else if (action.equals("com.meldetec.gerakansenamkegel.AudioCache.action.DELETE"))
        {
            String uri = intent.getStringExtra("com.meldetec.gerakansenamkegel.extra.FROM_URI");
            // As with downloads, a false result from deleteItem produces no broadcast at all.
            deleteItem(uri);
        }
        return Service.START_NOT_STICKY;
    }
    /**
     * Receives broadcasts from FileDownloader and updates the cache items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Each branch acts only for a non-empty uri that hasItem finds in the cache, so results
         * for unknown items are dropped. The DOWNLOADING test opens its own if, but the actions
         * differ, so at most one branch runs.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String uri;
            String path;
            // broadcast sent by FileDownloader after a file has started downloading
            if ("com.meldetec.gerakansenamkegel.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                uri = intent.getStringExtra("com.meldetec.gerakansenamkegel.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    path = intent.getStringExtra("com.meldetec.gerakansenamkegel.extra.TO_PATH");
                    // The status change fires the listener's STATUS_CHANGE, and the DOWNLOADING
                    // broadcast below also passes on the destination path.
                    cache.setItemStatus(uri, CacheItem.Status.DOWNLOADING);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.meldetec.gerakansenamkegel.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.meldetec.gerakansenamkegel.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.meldetec.gerakansenamkegel.extra.TO_PATH", path);
                    sendBroadcast(downloadingIntent);
                }
            }
            // broadcast sent by FileDownloader after a file has been downloaded
            if ("com.meldetec.gerakansenamkegel.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                uri = intent.getStringExtra("com.meldetec.gerakansenamkegel.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    path = intent.getStringExtra("com.meldetec.gerakansenamkegel.extra.TO_PATH");
                    // The downloaded flag is set before the status, so a listener reacting to
                    // DOWNLOADED already sees the item marked downloaded.
                    cache.setItemDownloaded(uri, true);
                    cache.setItemStatus(uri, CacheItem.Status.DOWNLOADED);

                    // The autoplay flag goes from the request in downloadItem through the
                    // downloader and back here, so the receiver of DOWNLOADED can start playback.
                    boolean autoPlay = intent.getBooleanExtra("com.meldetec.gerakansenamkegel.extra.AUTOPLAY", false);

                    Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.meldetec.gerakansenamkegel.AudioCache.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtra("com.meldetec.gerakansenamkegel.extra.FROM_URI", uri);
                    downloadedIntent.putExtra("com.meldetec.gerakansenamkegel.extra.TO_PATH", path);
                    downloadedIntent.putExtra("com.meldetec.gerakansenamkegel.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(downloadedIntent);
                }
            }
            else if ("com.meldetec.gerakansenamkegel.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                uri = intent.getStringExtra("com.meldetec.gerakansenamkegel.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    // Cancellation shows up only as the STATUS_CHANGE broadcast from the listener;
                    // no separate cancelled broadcast is sent for downloads.
                    cache.setItemStatus(uri, CacheItem.Status.CANCELLED);
                }
            }
            else if ("com.meldetec.gerakansenamkegel.FileDownloader.broadcast.ERROR".equals(action))
            {
                uri = intent.getStringExtra("com.meldetec.gerakansenamkegel.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && cache.hasItem(uri)) {
                    // The ERROR status goes out first as STATUS_CHANGE, and then the error
                    // broadcast below.
                    cache.setItemStatus(uri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.meldetec.gerakansenamkegel.extra.ERROR_MESSAGE");
                    // When the downloader gives a message, it is forwarded in ERROR_MESSAGE with
                    // the item in FILE. Otherwise a generic error with an empty FILE is sent.
                    if(message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.meldetec.gerakansenamkegel.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.meldetec.gerakansenamkegel.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.meldetec.gerakansenamkegel.extra.FILE", uri);
                        sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();
                }
            }
        }
    }
    /**
     * Each of the three results is acted on only if its FILENAME equals savingFileName; each
     * clears the save state and then starts any deferred load, so a waiting load runs whether the
     * save succeeds, is cancelled or fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meldetec.gerakansenamkegel.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String path = intent.getStringExtra("com.meldetec.gerakansenamkegel.extra.FILENAME");
                if (path != null && path.equals(savingFileName)) {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.meldetec.gerakansenamkegel.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.meldetec.gerakansenamkegel.extra.FILENAME", path);
                    sendBroadcast(savedIntent);
                    // saving must be false before the deferred startLoad below, or that call would
                    // just park the name in pendingLoadFileName again.
                    saving = false;
                    savingFileName = "";
                    // if a load was requested while saving, launch it now
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.meldetec.gerakansenamkegel.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra("com.meldetec.gerakansenamkegel.extra.FILENAME");
                if (path != null && path.equals(savingFileName)) {
                    broadcastCancelled(path);
                    saving = false;
                    savingFileName = "";
                    // if a load was requested while saving, launch it now
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.meldetec.gerakansenamkegel.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra("com.meldetec.gerakansenamkegel.extra.FILENAME");
                if (path != null && path.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    // if a load was requested while saving, launch it now
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Results are matched against loadingFileName. Only LOADED changes the cache and
     * loadedFileName; CANCELLED and ERROR keep the previous cache and just clear the load state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meldetec.gerakansenamkegel.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String path = intent.getStringExtra("com.meldetec.gerakansenamkegel.extra.FILENAME");
                if (path != null && path.equals(loadingFileName)) {
                    loadedFileName = path;
                    // Swaps in the parceled map from the broadcast as the live cache, replacing
                    // every item the service held before the load.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.meldetec.gerakansenamkegel.extra.AUDIO_CACHE");
                    if (path.equals(pendingLoadFileName))
                        pendingLoadFileName = "";
                    // The new map has no listener yet, so it is attached again here; without it,
                    // later status changes would send no STATUS_CHANGE and would not reach the
                    // outside listener.
                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(String itemUri, CacheItem.Status newStatus) {
                            broadcastStatusChange(itemUri, newStatus);
                            if(listener != null) {
                                listener.onStatusChanged(itemUri, newStatus);
                            }
                        }
                    });

                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.meldetec.gerakansenamkegel.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.meldetec.gerakansenamkegel.extra.FILENAME", path);
                    sendBroadcast(loadedIntent);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.meldetec.gerakansenamkegel.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.meldetec.gerakansenamkegel.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.meldetec.gerakansenamkegel.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // A failed load is reported with the generic broadcastError, so its FILE extra
                // stays empty instead of naming the cache file.
                String fileName = intent.getStringExtra("com.meldetec.gerakansenamkegel.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
