/*
 * Checks that the theme content provider keeps a single settings row whose two integer columns
 * start at zero, take one key per insert, and still hold their values after a fresh provider is
 * created for the same authority.
 */
package com.evrotia.goscreenlock.theme.venus;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeProviderTest {
	private static final String AUTHORITY = "com.evrotia.goscreenlock.theme.venus.ThemeProvider";
	private static final Uri URI = Uri.parse("content://" + AUTHORITY);

	private static String row(ContentResolver resolver) {
		Cursor cursor = resolver.query(URI, null, null, null, null);
		cursor.moveToFirst();
		// Reads the row count and both columns from the first row. A fresh store gives "1: 0,0".
		String row = cursor.getCount() + ": " + cursor.getInt(cursor.getColumnIndex("theme_shared_key")) + ","
				+ cursor.getInt(cursor.getColumnIndex("theme_bg_key"));
		cursor.close();
		return row;
	}

	@Test
	public void keepsBothKeysAcrossRestarts() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		assertEquals("1: 0,0", row(resolver));

		ContentValues shared = new ContentValues();
		shared.put("theme_shared_key", 1);
		resolver.insert(URI, shared);
		ContentValues background = new ContentValues();
		background.put("theme_bg_key", 3);
		// Each insert carries only one key. The count staying at 1 shows that inserts change the
		// single row instead of adding rows.
		resolver.insert(URI, background);
		assertEquals("1: 1,3", row(resolver));

		// A newly created provider for the same authority must still report 1,3, so the values are
		// kept outside the provider instance.
		Robolectric.buildContentProvider(ThemeProvider.class).create(AUTHORITY);
		assertEquals("1: 1,3", row(resolver));
	}
}
