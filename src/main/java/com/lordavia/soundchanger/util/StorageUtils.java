/*
 * Resolves a Uri to a file-system path: a file Uri's own path is returned directly, and a content
 * Uri's data column is looked up through the content resolver.
 */
package com.lordavia.soundchanger.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class StorageUtils {
    /**
     * The file path behind a file: uri, or a content: uri's data column; null when there is none.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    // Only the first row is read. A missing column or an empty result falls
                    // through to null, and the cursor is closed in every case.
                    if (column >= 0 && cursor.moveToFirst()) {
                        return cursor.getString(column);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
