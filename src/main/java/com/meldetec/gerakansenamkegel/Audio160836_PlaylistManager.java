/*
 * An IntentService that works through queued requests on its worker thread to load a playlist
 * file, add tracks from string-array resources to the current playlist (expanding it), save the
 * current playlist, or cancel. Each step records a PlaylistStatus through setStatus, which writes
 * it to a private SharedPreferences file so the static helpers can read the last status from any
 * ContextWrapper, even when no service instance exists. The working playlist lives in a static
 * field, so EXPAND and SAVE act on whatever an earlier LOAD, EXPAND or setCurrentPlaylist left
 * there. Results go out as broadcasts. A CANCEL request sets volatile flags from onStartCommand
 * that the worker thread checks.
 */
package com.meldetec.gerakansenamkegel;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio160836_PlaylistManager extends IntentService {

    /**
     * Every broadcast adds this category, so a receiver's filter must list the default category as
     * well as the broadcast action.
     */
    public final static String INTENT_FILTER_CATEGORY =
            Intent.CATEGORY_DEFAULT;

    /**
     * Request actions dispatched in onHandleIntent; CANCEL is also intercepted in onStartCommand
     * before it is queued.
     */
    public final static String INTENT_ACTION_LOAD =
            "com.meldetec.gerakansenamkegel.Audio160836.PlaylistManager.action.LOAD";
    public final static String INTENT_ACTION_EXPAND =
            "com.meldetec.gerakansenamkegel.Audio160836.PlaylistManager.action.EXPAND";
    public final static String INTENT_ACTION_SAVE =
            "com.meldetec.gerakansenamkegel.Audio160836.PlaylistManager.action.SAVE";
    public final static String INTENT_ACTION_CANCEL =
            "com.meldetec.gerakansenamkegel.Audio160836.PlaylistManager.action.CANCEL";

    ///////////////////////////////////////////////////////////////////////
    // Intent extras
    public final static String INTENT_EXTRA_FILES_RES_ID =
            "com.meldetec.gerakansenamkegel.PlaylistManager.extra.FILES_RES_ID";
    /**
     * These resource-id extras are read with a default of 0 when absent.
     */
    public final static String INTENT_EXTRA_TITLES_RES_ID =
            "com.meldetec.gerakansenamkegel.PlaylistManager.extra.TITLES_RES_ID";
    public final static String INTENT_EXTRA_DESCRIPTIONS_RES_ID =
            "com.meldetec.gerakansenamkegel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String INTENT_EXTRA_TRACK_TYPES_RES_ID =
            "com.meldetec.gerakansenamkegel.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Name of file to load or save
    public final static String INTENT_EXTRA_FILENAME =
            "com.meldetec.gerakansenamkegel.PlaylistManager.extra.FILENAME";

    // Maximum age (in millisecs) of loaded playlist file
    public final static String INTENT_EXTRA_MAX_AGE_MILLISECS =
            "com.meldetec.gerakansenamkegel.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Honoured only when the filename extra is not the empty string; a missing (null) filename
     * still lets it through, and savePlaylist then reports ERROR_SAVING.
     */
    public final static String INTENT_EXTRA_SAVE_AFTER_EXPANDING =
            "com.meldetec.gerakansenamkegel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries PlaylistStatus.name() on NOT_LOADED and ERROR broadcasts.
     */
    public final static String INTENT_EXTRA_STATUS =
            "com.meldetec.gerakansenamkegel.PlaylistManager.extra.STATUS";

    // Id of Playlist corresponding to file that is loaded
    public final static String INTENT_EXTRA_PLAYLIST_ID =
            "com.meldetec.gerakansenamkegel.PlaylistManager.extra.PLAYLIST_ID";

    ///////////////////////////////////////////////////////////////////////
    // Broadcasts

    private final static String BROADCAST_PLAYLIST_LOADED =
            "com.meldetec.gerakansenamkegel.Audio160836.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Sent when loading ends without a playlist but was not cancelled, e.g. STALE or NOT_FOUND.
     */
    private final static String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.meldetec.gerakansenamkegel.Audio160836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Carries the new playlist's id rather than a filename.
     */
    private final static String BROADCAST_PLAYLIST_EXPANDED =
            "com.meldetec.gerakansenamkegel.Audio160836.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Sent from savePlaylist after the stream has been flushed and closed without error.
     */
    private final static String BROADCAST_PLAYLIST_SAVED =
            "com.meldetec.gerakansenamkegel.Audio160836.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Sent for cancellation and for load, expand or save failures; the status extra tells which.
     */
    private final static String BROADCAST_ERROR =
            "com.meldetec.gerakansenamkegel.Audio160836.PlaylistManager.broadcast.ERROR";

    ///////////////////////////////////////////////////////////////////////

    private final static String PREFERENCES_UI_NAME =
            "com.meldetec.gerakansenamkegel.Audio160836.PlaylistManager";

    /**
     * Key under which setStatus stores the status constant's name, read back by readStatus.
     */
    public final static String PREFERENCES_KEY_STATUS =
            "STATUS";

    // Track the last known status of the PlaylistManager.
    // The idea is that the class is transient and the last known status is always
    // available after it is (re)born.

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; once
     * true it stays true for the life of this instance.
     */
    private volatile boolean cancelled;
    /**
     * The file object from the most recent load or save, kept so onDestroy and onStartCommand can
     * mark it CANCELLED while it is in use.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * The expander from the most recent EXPAND, kept so a cancel request can reach it.
     */
    private volatile Playlist.PlaylistExpander expander;

    // The currently loaded playlist.
    // Currently, only a single playlist is loaded at any one time.
    private static Playlist currentPlaylist;

    /**
     * The name given to super names the IntentService worker thread.
     */
    public Audio160836_PlaylistManager() {
        super("Audio160836_PlaylistManager");
    }

    ///////////////////////////////////////////////////////////////////////
    // Helper methods

    /**
     * Returns current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Read state of "broadcast transceiver" (this Service) from UI layer
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper ctx) {
        // Starts as UNKNOWN so a missing preferences file or key reports UNKNOWN.
        PlaylistStatus status;

        // Read state from UI layer's Shared Preferences file.
        // It is saved there by Audio160836_PlaylistManager whenever
        // the state changes.
        status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref =
                ctx.getSharedPreferences(PREFERENCES_UI_NAME, Context.MODE_PRIVATE);
        if ((pref != null) && pref.contains(PREFERENCES_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(
                    pref.getString(PREFERENCES_KEY_STATUS,
                            PlaylistStatus.UNKNOWN.name())
            );
        }

        return status;
    }

    /**
     * Read state of "broadcast transceiver" (this Service).
     */
    static boolean isExpanding(android.content.ContextWrapper ctx) {
        // True only between setStatus(EXPANDING) and the following EXPANDED, CANCELLED_EXPANDING
        // or ERROR_EXPANDING.
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * Read state of "broadcast transceiver" (this Service).
     */
    static boolean isLoadingOrExpanding(android.content.ContextWrapper ctx) {
        // Both checks use one read, so they see the same stored value.
        PlaylistStatus status = readStatus(ctx);

        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Read state of "broadcast transceiver" (this Service).
     */
    static boolean isSavingOrExpanding(android.content.ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);

        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Make playlist current
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates the in-memory field used by broadcastError and persists the name for readStatus;
     * commit() writes synchronously on the calling thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Save to broadcast transceiver's Shared Preferences file
        SharedPreferences pref =
                getSharedPreferences(PREFERENCES_UI_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(PREFERENCES_KEY_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the file loads, is not cancelled, has no ERROR state and is
     * fresh enough; otherwise it returns null and leaves a status for the caller to report.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // On cancellation or an ERROR file state no status is set here, so the status
                // stays LOADING and onHandleIntent decides what to report.
                if (!playlistFile.isCancelled() && (playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.ERROR)) {
                    long age = now - playlistFile.timestamp;
                    // A maxAge of zero or less turns off the age check. With the default of
                    // 86,400,000 ms, a file stamped two hours ago has age 7,200,000 and is FRESH;
                    // one stamped two days ago, or one stamped in the future (negative age), is
                    // STALE.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING report
        // at the end.
        if ((playlist != null) && (filename != null) && (filename.equals("") == false)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any file object left from loading, so later cancel and destroy checks act
            // on this save.
            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVING;
                    // Declared outside the try so the finally block can close whatever stream was
                    // opened.
                    DataOutputStream out = null;
                    try {
                        out = new DataOutputStream(
                                new BufferedOutputStream(
                                        this.openFileOutput(filename, Context.MODE_PRIVATE)
                                )
                        );
                        playlistFile.write(out);
                        playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.DONE;
                    } catch (IOException e) {
                        // ERROR_SAVING
                        playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.ERROR;
                        // Rethrown after the state change so the finally block still closes the
                        // stream and the outer catch can record the failure.
                        throw e;
                    } finally {
                        if (out != null) {
                            // If flush or close throws here, that exception replaces any earlier
                            // one and is handled by the same outer catch; a failed flush still
                            // closes the stream.
                            try {
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }
                    // Reached only when the write, flush and close all succeeded.
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();

                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(INTENT_FILTER_CATEGORY);
                    broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                }
                // Returning here keeps the error report below for rejected arguments and
                // IOExceptions only.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Failures end here: the status is ERROR_SAVING, and the error broadcast repeats the
        // filename when there is one.
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * The status extra comes from the field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(INTENT_FILTER_CATEGORY);
        broadcast.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a load still running is marked CANCELLED
        // as the service is torn down.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
                ((playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.LOADING) || (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.SAVING))
        ) {
            playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }

        // Only an expander that is still pending or running is cancelled; a finished one is left
        // alone.
        if ((expander != null) &&
                ((expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) || (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (INTENT_ACTION_LOAD.equals(action)) {
                Playlist playlist;
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // Without the extra, a file older than one day counts as stale.
                final long maxAgeMillisecs =
                        intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && (filename.equals("") == false)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // A cancel request, a cancelled file, or an expander cancelled earlier in this
                    // instance all turn the load into CANCELLED_LOADING.
                    if (cancelled ||
                            ((playlistFile != null) && playlistFile.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The status sent here is whatever loadPlaylist left, e.g. STALE for an
                        // old file or NOT_FOUND for a missing one.
                        if (playlist == null) {
                            Intent broadcast = new Intent();

                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(INTENT_FILTER_CATEGORY);
                            broadcast.putExtra(INTENT_EXTRA_STATUS, status.name());
                            broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        } else {
                            if (playlist != null) {
                                Intent broadcast = new Intent();

                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(INTENT_FILTER_CATEGORY);
                                // The current playlist is replaced only after a successful load.
                                setCurrentPlaylist(playlist);
                                broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        }
                    }
                } else {
                    // A null or empty filename is treated as a load error without touching
                    // storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (INTENT_ACTION_EXPAND.equals(action)) {
                Playlist playlist;

                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a current playlist; without one the request ends as
                // ERROR_EXPANDING with no ids.
                playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // The id is captured before the playlist is replaced by the built one, so
                    // later error broadcasts name the playlist that was being expanded.
                    final String id = playlist.id;
                    final int filesResId =
                            intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(INTENT_EXTRA_FILENAME);
                    // "".equals puts the literal first, so a null filename does not throw here.
                    final boolean saveAfterExpanding =
                            ("".equals(filename) == false) &&
                                    intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this request started stops it before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        // Reported; the outcome checks below would report it again.
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                String[] files;
                                String[] titles;
                                String[] descriptions;
                                String[] trackTypes;

                                // Stored in the field before building starts so onStartCommand or
                                // onDestroy can cancel it mid-build.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                                if (expander != null) {
                                    files =
                                            resources.getStringArray(filesResId);
                                    titles =
                                            resources.getStringArray(titlesResId);
                                    descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    trackTypes =
                                            resources.getStringArray(trackTypesResId);

                                    // The metadata is copied onto the expander, so build() gets it
                                    // along with the new tracks.
                                    expander.title = playlist.title;
                                    expander.comment = playlist.comment;
                                    expander.description = playlist.description;

                                    expander.version = playlist.version;

                                    // addTracks returns an object whose build() gives the expanded
                                    // playlist, which replaces the local reference.
                                    playlist = expander.addTracks(
                                            files,
                                            titles,
                                            descriptions,
                                            trackTypes
                                    ).build();
                                }
                            } else {
                                // Without resources the playlist becomes null and the request ends
                                // as ERROR_EXPANDING.
                                playlist = null;
                            }
                        }
                    }

                    // Catches a cancel that arrived while the tracks were being built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            if (playlist != null) {
                                Intent broadcast = new Intent();

                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(INTENT_FILTER_CATEGORY);

                                // The current playlist is replaced before the broadcast goes out,
                                // so a receiver reading getCurrentPlaylist sees the expanded one.
                                setCurrentPlaylist(playlist);
                                broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                                sendBroadcast(broadcast);
                            }

                            // Saving follows the EXPANDED broadcast, so the stored status moves on
                            // to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    // Reached when no playlist is current; there is no playlist id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (INTENT_ACTION_SAVE.equals(action)) {
                // A null current playlist makes savePlaylist report ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra(INTENT_EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (INTENT_ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread, so it can flag a cancel while the worker is still busy with an
     * earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
            // Setting the flag before marking the file and expander means the load and expand
            // checks see the cancel from any of the three sources.
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The service is asked to stop; onDestroy then also marks any unfinished load or
            // running expander as cancelled.
            stopSelf();
        }

        // The CANCEL intent is still passed to super and queued, and onHandleIntent ignores it
        // when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }
}
