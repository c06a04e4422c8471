/*
 * Answers media-store queries under Robolectric so that a picked photo's content URI resolves to
 * its file path. install() empties the shared static list and registers this provider under the
 * media authority. add() appends a path and returns a URI ending in the new list size, so the
 * first file added gets id 1. query() parses that id back and returns one row for it.
 */
package com.renravel.zbi.commands;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store as a gallery app hands a picked photo back: content://media/external/images/media/<n>,
 * whose DATA column is the file's path. Installed by {@link #install()}.
 */
public class GalleryProvider extends ContentProvider {
	/**
	 * Paths in the order they were added; index i holds the file whose URI ends in i + 1.
	 */
	private static final List<String> files = new ArrayList<>();

	static void install() {
		files.clear();
		Robolectric.setupContentProvider(GalleryProvider.class, MediaStore.AUTHORITY);
	}

	/** The content URI under which the gallery lists the file. */
	static Uri add(File file) {
		files.add(file.getAbsolutePath());
		return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(files.size()));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Throws NumberFormatException if the last segment is not a number; ids are expected to
		// come from add().
		int id = Integer.parseInt(uri.getLastPathSegment());
		// Without a projection, the cursor has only the DATA column.
		String[] columns = projection != null ? projection : new String[] {MediaStore.Images.Media.DATA};
		MatrixCursor cursor = new MatrixCursor(columns);
		// Ids outside 1..size give an empty cursor; for example, id 3 with two files added returns
		// no row.
		if (id >= 1 && id <= files.size()) {
			Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				// Only the DATA column gets the path; every other requested column is null.
				row[i] = MediaStore.Images.Media.DATA.equals(columns[i]) ? files.get(id - 1) : null;
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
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
