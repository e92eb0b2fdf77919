// Stand-in for aFileChooser's FileUtils (com.ipaulpro, not served by the registry).
package com.ipaulpro.afilechooser.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    private FileUtils() {
    }

    /** An intent to pick any openable file. */
    public static Intent createGetContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /**
     * The local path of a file or content Uri: a file Uri's path; for a content Uri, the readable
     * file its "_data" column names, else a copy of its content in the cache folder. Null if
     * neither works.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        String data = column(context, uri, MediaStore.MediaColumns.DATA);
        if (data != null && new File(data).canRead()) {
            return data;
        }
        return copyToCache(context, uri, column(context, uri, OpenableColumns.DISPLAY_NAME));
    }

    /** Whether a path or URL names something on this device, not on the web. */
    public static boolean isLocal(String url) {
        return url != null && !url.startsWith("http://") && !url.startsWith("https://");
    }

    private static String column(Context context, Uri uri, String column) {
        try (Cursor cursor = context.getContentResolver()
                .query(uri, new String[]{column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (RuntimeException e) {
            // A provider may refuse a column it does not have.
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri, String name) {
        String safeName = name != null ? name.replaceAll("[^\\w.-]", "_") : "file";
        File file = new File(context.getCacheDir(), System.currentTimeMillis() + "-" + safeName);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            file.delete();
            return null;
        }
    }
}
