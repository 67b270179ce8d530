/*
 * Holds one process-wide UDP client for the device's control link. It has a socket bound to any
 * free local port, a daemon thread that reads datagrams into the callback, and a single-thread
 * executor for sends. Callers take getInstance, set a callback, call initSendRecvThread and then
 * send; send does nothing until the socket exists. closeClient ends all three.
 */
package com.mitabex.fongool.socket;

import com.mitabex.fongool.utils.Dbug;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The UDP control link to the device: sends commands to host:port and hands each datagram that
 * comes back to the callback. One client at a time; after closeClient the next getInstance makes
 * a new one.
 */
public class UdpComm {
    private static final String TAG = "UdpComm";
    private static UdpComm mUdpComm;

    private final String mHost;
    private final int mPort;
    private DatagramSocket mSocket;
    private volatile UdpCommCallback mCallback;
    private final ExecutorService mSender = Executors.newSingleThreadExecutor();

    public interface UdpCommCallback {
        void onReceiveData(byte[] data);
    }

    private UdpComm(String host, int port) {
        mHost = host;
        mPort = port;
    }

    public static synchronized UdpComm getInstance(String host, int port) {
        if (mUdpComm == null) {
            // Host and port are taken only here, so a later call with different values gets the
            // existing client.
            mUdpComm = new UdpComm(host, port);
        }
        return mUdpComm;
    }

    public void setCallback(UdpCommCallback callback) {
        mCallback = callback;
    }

    /**
     * Opens the socket and starts the thread that receives the device's datagrams.
     */
    public synchronized void initSendRecvThread() {
        // A second call does nothing while the socket field is set, closed or not, so a closed
        // client never reopens.
        if (mSocket != null) return;
        try {
            mSocket = new DatagramSocket();
        } catch (SocketException e) {
            Dbug.e(TAG, "initSendRecvThread: " + e);
            return;
        }
        final DatagramSocket socket = mSocket;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[2048];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                while (!socket.isClosed()) {
                    try {
                        // receive shortens the packet length to each datagram, so it is reset to
                        // the full 2048 bytes. Longer datagrams are cut to that size.
                        packet.setLength(buffer.length);
                        socket.receive(packet);
                    } catch (IOException e) {
                        // Closing the socket makes receive throw, which ends the loop.
                        break;
                    }
                    UdpCommCallback callback = mCallback;
                    if (callback != null) {
                        // Copied because the buffer is reused for the next datagram. The callback
                        // runs on this receive thread, not the UI thread.
                        callback.onReceiveData(Arrays.copyOf(packet.getData(), packet.getLength()));
                    }
                }
            }
        }, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    public void send(final byte[] data) {
        final DatagramSocket socket = mSocket;
        if (socket == null || mSender.isShutdown()) return;
        // One worker keeps sends in call order and off the caller's thread, since Android forbids
        // network access on the main thread. The host name is resolved on each send.
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(mHost), mPort));
                } catch (IOException e) {
                    Dbug.e(TAG, "send: " + e);
                }
            }
        });
    }

    /**
     * Closes the socket, which ends the receive thread.
     */
    public void closeClient() {
        synchronized (UdpComm.class) {
            if (mUdpComm == this) {
                mUdpComm = null;
            }
        }
        // Sends already queued still run, then fail on the closed socket and are only logged.
        mSender.shutdown();
        synchronized (this) {
            if (mSocket != null) {
                mSocket.close();
            }
        }
    }
}
