/*
 * Stores a bitmap as a new JPEG in the shared image collection and returns the new item's content
 * URI as a string, or null when nothing was stored. It first inserts a row with the metadata, then
 * writes the compressed bytes through that row's output stream. If there is no bitmap, or anything
 * throws, the row is deleted again, so no empty image entry is left behind.
 */
package com.privalin;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.OutputStream;

/** Puts a captured frame into the gallery (MediaStore images) as a JPEG. */
public class CapturePhotoUtils {
    /**
     * The title must not be null, since isEmpty is called on it before the try block. DATE_ADDED
     * is in seconds and DATE_TAKEN in milliseconds, following the MediaStore columns' units.
     */
    public static final String insertImage(ContentResolver cr, Bitmap source, String title, String description) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        // An empty title gives a display name of the form snapshot_<millis>.jpg, so repeated
        // untitled captures get different names.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title.isEmpty() ? "snapshot_" + System.currentTimeMillis() + ".jpg" : title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        Uri url = null;
        try {
            url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (source != null && url != null) {
                // The stream is opened only after insert has returned a row, because the row's URI
                // is what the bytes are written to.
                OutputStream out = cr.openOutputStream(url);
                try {
                    // Quality 90 of 100; the finally block closes the stream even when compress
                    // throws.
                    source.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } finally {
                    out.close();
                }
            } else if (url != null) {
                // A null bitmap still created a row above, so that row is removed and the method
                // returns null.
                cr.delete(url, null, null);
                url = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed insert leaves url null and there is nothing to delete; a failed write
            // deletes the half-written row.
            if (url != null) {
                cr.delete(url, null, null);
                url = null;
            }
        }
        return url != null ? url.toString() : null;
    }
}
