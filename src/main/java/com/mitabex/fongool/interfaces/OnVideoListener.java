/*
 * Callback that SocketClient calls for UDP data, raw frames, connect and disconnect.
 */
package com.mitabex.fongool.interfaces;

public interface OnVideoListener {
    void onReceiver(byte[] buffer);
    void onVideo(byte[] buffer);
    void onConnect();
    void onDisconnect();
}
