/*
 * Rotates bitmaps, saves them as JPEG and copies them.
 */
package com.mitabex.fongool.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {
    private static final String TAG = "BitmapUtil";

    public static Bitmap rotateBitmap(float angle, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // filter true smooths the rotated pixels. The source is neither changed nor recycled, and
        // may itself be returned when the rotation changes nothing.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Writes the bitmap to path as a JPEG; false when the file can't be written.
     */
    public static boolean saveBitmap(String path, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Quality is 90 of 100. compress returns false when encoding fails, and the stream is
            // closed either way.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Dbug.e(TAG, "saveBitmap " + path + ": " + e);
            return false;
        }
    }

    /**
     * A copy of the frame that stays whole while the frame itself goes on; the source is
     * recycled only when asked.
     */
    public static Bitmap fakeBitmap(Bitmap bitmap, boolean isRecycled) {
        // The copy is ARGB_8888 and immutable, whatever the source's config.
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        if (isRecycled && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return copy;
    }
}
