// Stand-in for the ImageFileSelector library (com.sw926, not served by the registry).
package com.sw926.imagefileselector;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks an image with ACTION_GET_CONTENT and hands its local file path to the callback: a file
 * Uri's own path, or a content Uri copied into the cache folder.
 */
public class ImageFileSelector {

    private static final int REQUEST_CODE = 0x1F5E;

    private final Context context;
    private Callback callback;

    public ImageFileSelector(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void selectImage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            if (callback != null) {
                callback.onError();
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        String path = uri != null ? localPath(uri) : null;
        if (path != null) {
            callback.onSuccess(path);
        } else {
            callback.onError();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // Nothing is kept between a pick and its result, so there is nothing to save.
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Nothing is kept between a pick and its result, so there is nothing to restore.
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // No permission is asked: the picked content is read through the content resolver.
    }

    private String localPath(Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        String type = context.getContentResolver().getType(uri);
        String extension = type != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(type) : null;
        File file = new File(context.getCacheDir(),
                "image-" + System.currentTimeMillis() + (extension != null ? "." + extension : ""));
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

    public interface Callback {

        void onSuccess(String file);

        void onError();
    }
}
