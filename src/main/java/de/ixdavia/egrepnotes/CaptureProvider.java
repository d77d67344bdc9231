/*
 * Serves one cached JPEG through a content URI, so a camera app can write the photo into it and
 * the app can read it back. Every entry point first passes the URI through checkUri, which accepts
 * exactly one URI string. openFile opens the cache file in the caller's mode, and query reports
 * its display name and current size. Insert, delete and update always throw. The file name must
 * match MainActivity.captureFile, which creates and deletes the same file.
 */
package de.ixdavia.egrepnotes;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class CaptureProvider extends ContentProvider {
	public boolean onCreate() {
		return true;
	}

	/**
	 * Compares the whole string, so the same path with a query or fragment added is rejected as
	 * well.
	 */
	public void checkUri(Uri uri) {
		if (uri == null || !uri.toString().equals("content://de.ixdavia.egrepnotes.capture/capture/aufstellung.jpg")) {
			throw new IllegalArgumentException("Unknown capture URI");
		}
	}

	public File captureFile() {
		return new File(getContext().getCacheDir(), "egrep-aufstellung.jpg");
	}

	public String getType(Uri uri) {
		checkUri(uri);
		return "image/jpeg";
	}

	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		checkUri(uri);
		// parseMode turns strings such as "r", "w" or "rw" into open flags; an unopenable file
		// surfaces as FileNotFoundException to the caller.
		return ParcelFileDescriptor.open(captureFile(), ParcelFileDescriptor.parseMode(mode));
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		checkUri(uri);
		String[] columns = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		MatrixCursor cursor = new MatrixCursor(columns);
		// File.length() gives 0 for a missing file, so the query still answers, reporting size 0,
		// after clearCapture has run.
		cursor.addRow(new Object[] { "aufstellung.jpg", captureFile().length() });
		return cursor;
	}

	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Only temporary camera files are supported");
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Only temporary camera files are supported");
	}

	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Only temporary camera files are supported");
	}
}
