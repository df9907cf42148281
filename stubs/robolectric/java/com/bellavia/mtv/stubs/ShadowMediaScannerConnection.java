// Stands in for Android's media scanner (MediaScannerConnection.scanFile) and the part of its media
// store that MediaStore.Video answers: a scanned video that exists becomes (or stays) a row with its
// path, a file gone loses its row, and the caller's listener gets the row's content uri (null when
// gone), as the scanner reports. The store is the provider below, set up for the "media" authority
// on the first scan in place of Robolectric's own, which refuses rows written with their path (_data).
package com.bellavia.mtv.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerConnection {
    private static final Uri VIDEO = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        if (!(ShadowContentResolver.getProvider(VIDEO) instanceof Store))
            Robolectric.setupContentProvider(Store.class, MediaStore.AUTHORITY);
        // Each path is stored and its listener called on the calling thread before scanFile
        // returns, unlike Android, which scans through a service connection and calls the listener
        // later on another thread.
        for (int i = 0; i < paths.length; i++) {
            String type = mimeTypes == null ? null : mimeTypes[i];
            Uri uri = null;
            context.getContentResolver().delete(VIDEO, MediaStore.Video.Media.DATA + " = ?", new String[] {paths[i]});
            // A path given no mime type gets no row and a null uri here, unlike Android's scanner,
            // which works the type out from the file's extension.
            if (new File(paths[i]).isFile() && type != null && type.startsWith("video/")) {
                ContentValues row = new ContentValues();
                row.put(MediaStore.Video.Media.DATA, paths[i]);
                row.put(MediaStore.Video.Media.MIME_TYPE, type);
                uri = context.getContentResolver().insert(VIDEO, row);
            }
            if (callback != null)
                callback.onScanCompleted(paths[i], uri);
        }
    }

    /** The video rows of the media store: _id, _data (the path) and mime_type. */
    public static class Store extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("video", projection, where(uri, selection), args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(VIDEO, db.insert("video", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("video", where(uri, selection), args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("video", values, where(uri, selection), args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /** A uri ending in a row id selects that row. */
        private static String where(Uri uri, String selection) {
            if (uri.getPathSegments().size() <= 3)
                return selection;
            String id = "_id = " + ContentUris.parseId(uri);
            return selection == null ? id : "(" + selection + ") AND " + id;
        }
    }
}
