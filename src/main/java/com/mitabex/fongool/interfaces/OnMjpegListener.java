/*
 * Callback through which a listener receives frames as Bitmap objects.
 */
package com.mitabex.fongool.interfaces;

import android.graphics.Bitmap;

public interface OnMjpegListener {
    void onFrame(Bitmap bitmap);
}
