/*
 * Resolves a Uri to a file system path for code that works with File paths; the class holds no
 * state.
 */
package tech.dorrano.psdaijpeg.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Turns the URIs that pickers and other apps hand in into file paths.
 */
public final class UriPaths {

    private UriPaths() {
    }

    /**
     * A file: URI gives its path and a content: URI its provider's _data column; anything else,
     * or a provider without that column, gives null.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Queries only the _data column; try-with-resources closes the cursor on every return
            // path.
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex("_data");
                    return column >= 0 ? cursor.getString(column) : null;
                }
            } catch (RuntimeException ignore) {
            }
        }
        return null;
    }
}
