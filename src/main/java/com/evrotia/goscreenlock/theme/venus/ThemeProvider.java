/*
 * A content provider backed by the "theme_provider" SharedPreferences file. The Uri, projection,
 * selection and sort order are ignored by every method. update and delete change nothing and
 * return 0, and getType returns null.
 */
package com.evrotia.goscreenlock.theme.venus;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Keeps the theme's two settings, theme_shared_key and theme_bg_key (ints, default 0), across
 * restarts. Insert stores the keys it is given; query answers one row with both columns.
 */
public final class ThemeProvider extends ContentProvider {
	/**
	 * This order is the cursor's column order: theme_shared_key first, theme_bg_key second.
	 */
	private static final String[] KEYS = { "theme_shared_key", "theme_bg_key" };

	private SharedPreferences prefs;

	@Override
	public boolean onCreate() {
		prefs = getContext().getSharedPreferences("theme_provider", Context.MODE_PRIVATE);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(KEYS);
		// There is always exactly one row, even before any insert, with 0 for each key never
		// stored.
		cursor.addRow(new Object[] { prefs.getInt(KEYS[0], 0), prefs.getInt(KEYS[1], 0) });
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : KEYS) {
			if (values.containsKey(key)) {
				// Only keys in KEYS are stored, and keys absent from the values keep their old
				// setting. getAsInteger converts numeric types and numeric strings.
				editor.putInt(key, values.getAsInteger(key));
			}
		}
		// commit() writes synchronously, so a query right after insert sees the new values.
		editor.commit();
		return uri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
