/*
 * Singleton UDP endpoint for the camera. startServer binds the port and starts a receiver thread.
 * That thread sorts each datagram into a frame or a control packet, hands it to the one current
 * listener, and keeps the sender as the reply address. sendCommand queues datagrams to that
 * address on a single sender thread, so commands leave in call order and callers never wait on the
 * network. isActive is only stored and read here.
 */
package com.mitabex.fongool.utils;

import com.mitabex.fongool.interfaces.OnStreamListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The device's UDP stream link: the app listens on PORT and answers the device it last heard
 * from. A datagram that begins with "MJPG" is a frame:
 * <pre>
 *   0  "MJPG"
 *   4  width, 2 bytes, high byte first
 *   6  height, 2 bytes, high byte first
 *   8  JPEG length n, 4 bytes, high byte first
 *  12  the JPEG, n bytes
 *  12+n the appendix, the rest of the datagram: the angle in degrees, 2 bytes, high byte first
 * </pre>
 * Every other datagram is a control packet, handed on whole: the device's name (24 bytes, NUL
 * padded) or its status ([1] battery percent, [2] light level 1..4, [3] key flag 77 photo, 88
 * record).
 */
public class StreamClient {
    private static final String TAG = "StreamClient";
    public static final int PORT = 6800;
    private static final byte[] FRAME_MARK = {'M', 'J', 'P', 'G'};
    private static final int HEADER_LENGTH = 12;

    private static StreamClient mStreamClient;
    private DatagramSocket mSocket;
    /**
     * Written by the receiver thread on every datagram and read by senders, hence volatile. It is
     * null until something arrives, and until then sendCommand returns without sending.
     */
    private volatile SocketAddress mDeviceAddress;
    private volatile OnStreamListener mOnStreamListener;
    private volatile boolean isActive;
    /**
     * One thread, so queued commands go out one at a time in the order they were given.
     */
    private final ExecutorService mSender = Executors.newSingleThreadExecutor();

    public static synchronized StreamClient getInstance() {
        if (mStreamClient == null) {
            mStreamClient = new StreamClient();
        }
        return mStreamClient;
    }

    /**
     * Binds PORT and receives on a thread of its own; does nothing while already bound.
     */
    public synchronized void startServer() {
        if (mSocket != null && !mSocket.isClosed()) return;
        try {
            // Created unbound so SO_REUSEADDR can be set before bind; the option has no effect
            // once the socket is bound.
            DatagramSocket socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(PORT));
            mSocket = socket;
        } catch (IOException e) {
            Dbug.e(TAG, "startServer: " + e);
            return;
        }
        // The thread gets this socket, not the field, so it reads only from the socket it was
        // started for.
        final DatagramSocket socket = mSocket;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                receive(socket);
            }
        }, TAG);
        // Daemon, so the blocked receive never keeps the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void receive(DatagramSocket socket) {
        // 64 KiB holds any UDP payload, so no frame is cut short.
        byte[] buffer = new byte[65536];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (!socket.isClosed()) {
            try {
                // receive shrinks the packet length to each datagram's size, so the full length is
                // restored before every call.
                packet.setLength(buffer.length);
                socket.receive(packet);
            } catch (IOException e) {
                // Closing the socket makes receive throw, and that is how this loop ends.
                break;
            }
            mDeviceAddress = packet.getSocketAddress();
            // Copied because the buffer is reused for the next datagram.
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            OnStreamListener listener = mOnStreamListener;
            // With no listener the datagram is dropped, but its sender is still kept as the reply
            // address.
            if (listener == null) continue;
            if (isFrame(data)) {
                ByteBuffer header = ByteBuffer.wrap(data);
                // Masking turns the signed short into 0..65535, so a width of 40000 doesn't come
                // out negative.
                int width = header.getShort(4) & 0xFFFF;
                int height = header.getShort(6) & 0xFFFF;
                int length = header.getInt(8);
                // Rejects a length the datagram can't hold. A 14+n byte datagram with length n
                // passes and leaves a 2-byte appendix. Length n+3 would run past the end, so that
                // datagram is skipped.
                if (length < 0 || length > data.length - HEADER_LENGTH) continue;
                byte[] jpeg = Arrays.copyOfRange(data, HEADER_LENGTH, HEADER_LENGTH + length);
                byte[] appendix = Arrays.copyOfRange(data, HEADER_LENGTH + length, data.length);
                listener.onVideo(jpeg, width, height, appendix);
            } else {
                listener.onReceiver(data);
            }
        }
    }

    private static boolean isFrame(byte[] data) {
        // Anything shorter than 12 bytes is never a frame, so the header reads in receive stay in
        // bounds.
        return data.length >= HEADER_LENGTH && Arrays.equals(Arrays.copyOf(data, FRAME_MARK.length), FRAME_MARK);
    }

    public synchronized void setOnStreamListener(OnStreamListener listener) {
        mOnStreamListener = listener;
    }

    /**
     * Removes the listener only while it is the one set.
     */
    public synchronized void removeOnStreamListener(OnStreamListener listener) {
        if (mOnStreamListener == listener) {
            mOnStreamListener = null;
        }
    }

    public boolean isActive() {
        return isActive;
    }

    public void setIsActive(boolean active) {
        isActive = active;
    }

    /**
     * Sends command to the device last heard from; offset is where the command starts.
     */
    public void sendCommand(byte[] command, int offset) {
        // Snapshots, so the queued task uses the address and socket as they were at call time.
        final SocketAddress address = mDeviceAddress;
        final DatagramSocket socket = mSocket;
        if (address == null || socket == null) return;
        // Copied before queueing, so the caller may reuse command. With offset 1, {0, 8, 2} sends
        // {8, 2}.
        final byte[] data = Arrays.copyOfRange(command, offset, command.length);
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    socket.send(new DatagramPacket(data, data.length, address));
                } catch (IOException e) {
                    Dbug.e(TAG, "sendCommand: " + e);
                }
            }
        });
    }
}
