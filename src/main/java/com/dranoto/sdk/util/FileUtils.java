/*
 * Resolves a Uri to a file-system path: directly for file Uris, and through the content resolver's
 * DATA column for content Uris.
 */
package com.dranoto.sdk.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * File helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * The file path of a file: or content: Uri; null when there is none.
     */
    public static String getFilePath(Context context, Uri uri) {
        // A null scheme matches neither test and gives null.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        String[] projection = { MediaStore.MediaColumns.DATA };
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            // A provider without the DATA column, or an empty result, gives null; only the first
            // row is read.
            return column >= 0 && cursor.moveToFirst() ? cursor.getString(column) : null;
        } finally {
            cursor.close();
        }
    }
}
