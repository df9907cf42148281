/*
 * Adds files to the media store by scanning them with MediaScannerConnection, and removes video
 * entries by path. Both scan entry points log and skip a null or missing path, choose a MIME type
 * from the file extension and scan one path per call. One reports completion to a shared logging
 * listener and the other to the caller's listener. deleteMediaFile finds the external video row
 * whose DATA column equals the path and deletes it by its id.
 */
package com.bellavia.mtv.app.core.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

public class MediaScanner {
	/**
	 * Shared listener for the two-argument startMediaScan. It only logs the scanned path and the
	 * resulting URI.
	 */
	private static MediaScannerConnection.OnScanCompletedListener mMediaScannerConnectionClient =
			new MediaScannerConnection.OnScanCompletedListener()
			{
		@Override
		public void onScanCompleted(String path, Uri uri) {
			Trace.i("onScanCompleted(" + path + ", " + uri + ")");
		}
	};

	public static void startMediaScan(Context context, String path) throws IOException {
		if (!checkFileExist(path)) {
			Trace.e("startMediaScan path(" + path + ") is not exist.");
			return;
		}

		// Can be null for extensions other than those listed, and that null is passed straight to
		// scanFile.
		String mimeType = getMimeType(path);
		MediaScannerConnection.scanFile(context ,new String[]{path} ,new String[]{mimeType} ,mMediaScannerConnectionClient);
	}

	public static void startMediaScan(Context context, String path, MediaScannerConnection.OnScanCompletedListener callback) throws IOException {
		if (!checkFileExist(path)) {
			Trace.e("startMediaScan path(" + path + ") is not exist.");
			return;
		}

		String mimeType = getMimeType(path);
		MediaScannerConnection.scanFile(context ,new String[]{path} ,new String[]{mimeType} ,callback);
	}

	private static String getMimeType(String filePath) {
		String mimeType = null;
		// The non-short-circuit | runs every endsWith check but gives the same result as ||.
		// Matching is case-sensitive, so ".Mp4" gets null, and ".dmb" files are labelled
		// video/mp4.
		if (filePath.endsWith(".mp4") | filePath.endsWith(".MP4") | filePath.endsWith(".dmb") ) {
			mimeType = "video/mp4";
		}else if (filePath.endsWith(".jpg") | filePath.endsWith(".JPG")) {
			mimeType = "image/jpg";
		}
		return mimeType;
	}

	private static boolean checkFileExist(String filePath) throws IOException
	{
		if (filePath == null) {
			return false;
		}
		
		File file = new File(filePath);
		return file.exists();
	}

	public static boolean deleteMediaFile(Context context, String filePath)
	{
		String[] projection = new String[] { MediaStore.Video.VideoColumns._ID };
		String selection = MediaStore.Video.VideoColumns.DATA + " = ?";
		String[] selectionArgs = new String[] { filePath };
		Uri queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		ContentResolver cResolver = context.getContentResolver();
		// The path must match the stored DATA value exactly.
		Cursor c = cResolver.query(queryUri, projection, selection, selectionArgs, null);

		if(c != null){
			// Only the first matching row is used. The cursor is closed before the delete, and
			// true is returned without checking how many rows delete removed.
			if (c.moveToFirst()) {
				long id = c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
				c.close();
				Uri deleteUri = ContentUris.withAppendedId(queryUri, id);
				cResolver.delete(deleteUri, null, null);
				return true;
			} else {
				c.close();
				return false;
			}
		}else {
			// A null cursor is treated as no match.
			return false;
		}
	}
}
