package com.calretro.gif3d.free;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Turns the URIs that the gallery and the camera hand over back into file paths.
 */
public class FileUtils {

	/**
	 * A content URI gives its MediaStore "_data" column, or null when there is no row; a file URI
	 * gives its path; any other URI gives null.
	 */
	public static String getPath(Context context, Uri uri) {
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
			if (cursor == null) {
				return null;
			}
			try {
				return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow("_data")) : null;
			} finally {
				cursor.close();
			}
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return null;
	}
}
