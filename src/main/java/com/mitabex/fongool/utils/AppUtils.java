/*
 * Static helpers for window brightness, dp-to-pixel conversion, the app's photo and video folders,
 * photo file names, free storage and media scanning.
 */
package com.mitabex.fongool.utils;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.StatFs;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

    /**
     * Sets the window's brightness from 0 to 1; -1 gives the system's brightness back.
     */
    public static void changeAppBrightness(Activity activity, float brightness) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Only this window's brightness changes; the system setting stays as it is.
        lp.screenBrightness = brightness < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : brightness;
        window.setAttributes(lp);
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 2.75 is 27.5,
        // which gives 28.
        return (int) (dpValue * scale + 0.5f);
    }

    private static File getStorageDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        // The external app folder is null when shared storage is unavailable, and files then go to
        // internal storage.
        return dir != null ? dir : context.getFilesDir();
    }

    /**
     * The photo folder in the app's storage, made when missing.
     */
    public static String getPhotoPath(Context context) {
        File dir = new File(getStorageDir(context), "photo");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * The video folder in the app's storage; its parent exists, the caller makes the folder.
     */
    public static String getVideoPath(Context context) {
        return new File(getStorageDir(context), "video").getAbsolutePath();
    }

    public static String getLocalPhotoName() {
        // The quoted parts are literal. Milliseconds keep two names taken in the same second
        // apart, and Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("'IMG_'yyyyMMdd_HHmmss_SSS'.jpg'", Locale.US).format(new Date());
    }

    public static long getSdCardFreeBytes() {
        // Measures the shared storage root, not the app folder from getStorageDir.
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return statFs.getAvailableBytes();
    }

    public static void mediaScanImage(Context context, File file) {
        // Null MIME types let the scanner go by the file's extension, and no completion callback
        // is wanted.
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{file.getAbsolutePath()}, null, null);
    }
}
