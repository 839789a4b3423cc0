package com.meldetec.gerakansenamkegel;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks.
 */
public class Playlist {
    String id;
    String name;
    String title;
    String comment;
    String description;
    int version;
    /**
     * The list is final; loading and expanding add to it rather than replace it.
     */
    final List<Track> tracks = new ArrayList<>();

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The playlist that a loaded file holds.
     */
    public Playlist(PlaylistFile playlistFile, Context context) {
        this(playlistFile.playlist.id, playlistFile.playlist.name);
        title = playlistFile.playlist.title;
        comment = playlistFile.playlist.comment;
        description = playlistFile.playlist.description;
        version = playlistFile.playlist.version;
        // The list is this playlist's own, but the Track objects in it are shared with the file's
        // playlist.
        tracks.addAll(playlistFile.playlist.tracks);
    }

    /**
     * A track: its file, title, description and type.
     */
    public static class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * The file of a playlist in the app's private storage: the time of writing, the playlist's
     * fields, then its tracks.
     */
    public static class PlaylistFile {
        public enum PlaylistFileState { LOADING, SAVING, DONE, ERROR, CANCELLED }

        // Written from the main thread to cancel a load running on the worker thread.
        volatile PlaylistFileState state = PlaylistFileState.DONE;
        long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Reads the app's private file of that name; a missing file throws FileNotFoundException.
         * A cancel stops the reading and leaves the state CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            // A CANCELLED set before this call is overwritten, so only a cancel during the read
            // counts.
            state = PlaylistFileState.LOADING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // The reads below must match write() field for field, or existing files read
                // wrongly.
                timestamp = in.readLong();
                // Java evaluates arguments left to right, so the id is read before the name.
                Playlist loaded = new Playlist(readString(in), readString(in));
                loaded.title = readString(in);
                loaded.comment = readString(in);
                loaded.description = readString(in);
                loaded.version = in.readInt();
                // A zero or negative count reads no tracks.
                for (int count = in.readInt(); (count > 0) && !isCancelled(); count--) {
                    loaded.tracks.add(new Track(readString(in), readString(in), readString(in), readString(in)));
                }
                // On a cancel, playlist keeps its earlier value and state stays CANCELLED.
                if (!isCancelled()) {
                    playlist = loaded;
                    state = PlaylistFileState.DONE;
                }
            } catch (IOException e) {
                // A read that fails after a cancel still ends as ERROR.
                state = PlaylistFileState.ERROR;
                throw e;
            }
        }

        /**
         * Writes the playlist with its tracks, stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            // The timestamp changes even if the writing below then fails.
            timestamp = System.currentTimeMillis();
            out.writeLong(timestamp);
            // write() needs a playlist. After the no-argument constructor, only a successful
            // load() supplies one, and without it this throws NullPointerException.
            writeString(out, playlist.id);
            writeString(out, playlist.name);
            writeString(out, playlist.title);
            writeString(out, playlist.comment);
            writeString(out, playlist.description);
            out.writeInt(playlist.version);
            out.writeInt(playlist.tracks.size());
            for (Track track : playlist.tracks) {
                writeString(out, track.file);
                writeString(out, track.title);
                writeString(out, track.description);
                writeString(out, track.type);
            }
        }

        // Strings may be null: a flag tells whether one follows.
        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                // writeUTF takes at most 65535 encoded bytes and throws UTFDataFormatException
                // beyond that.
                out.writeUTF(value);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Builds a playlist from the tracks of string arrays.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        // Written from the main thread to cancel an expansion running on the worker thread.
        volatile ExpanderState state = ExpanderState.PENDING;
        String title;
        String comment;
        String description;
        int version;
        private final Playlist playlist;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Adds a track for each file, with the title, description and type at the same index.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel made before this call is kept; the state never goes back to RUNNING.
            if (!isCancelled()) {
                state = ExpanderState.RUNNING;
            }
            // The other arrays must be at least as long as files, or this throws
            // ArrayIndexOutOfBoundsException; their extra entries are ignored.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * The new playlist with the expander's fields and the tracks added.
         */
        public Playlist build() {
            // The fields are copied even after a cancel, when the tracks may be only part of those
            // given.
            playlist.title = title;
            playlist.comment = comment;
            playlist.description = description;
            playlist.version = version;
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            // Each call returns the same instance, and later addTracks() calls change it.
            return playlist;
        }
    }
}
