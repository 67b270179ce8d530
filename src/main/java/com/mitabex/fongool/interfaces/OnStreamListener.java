/*
 * Callback for raw received bytes and for video buffers with width, height and appendix.
 */
package com.mitabex.fongool.interfaces;

public interface OnStreamListener {
    void onReceiver(byte[] buffer);
    void onVideo(byte[] buffer, int width, int height,byte[] appendix);
}
