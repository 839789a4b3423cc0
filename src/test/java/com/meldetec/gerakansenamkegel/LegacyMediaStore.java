package com.meldetec.gerakansenamkegel;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The media store of a device that lets the app (target SDK 28, storage permission granted) name
 * a picture by its file path, which Robolectric's own media store refuses.
 */
public class LegacyMediaStore extends ContentProvider {
    /**
     * Paths are kept in insert order, and a path's id is its position plus 1.
     */
    private final List<String> paths = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        paths.add(values.getAsString(MediaStore.MediaColumns.DATA));
        // Ids start at 1, so the first path inserted gets id 1.
        return ContentUris.withAppendedId(uri, paths.size());
    }

    /** Finds a picture by its path: "_data=? ". */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID});
        // Reads only the first selection argument and ignores the selection string. For a path
        // inserted twice, the first id is found.
        int index = paths.indexOf(selectionArgs[0]);
        if (index >= 0) {
            // The same index + 1 that insert returned.
            cursor.addRow(new Object[] {index + 1});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
