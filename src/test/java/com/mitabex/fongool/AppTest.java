/*
 * Base for screen tests under Robolectric. Before each test it takes the application, runs
 * PhoneStandIn.install on it and stores one preference. Every activity started through start is
 * torn down afterwards. run and waitUntil advance real time and the paused main looper together,
 * so the app's background threads and its main-thread work both progress. Device plays the camera
 * on real loopback sockets in two kinds and records what the app sends, so tests can check it with
 * received.
 */
package com.mitabex.fongool;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.mitabex.fongool.socket.SocketClient;
import com.mitabex.fongool.standin.PhoneStandIn;
import com.mitabex.fongool.utils.PreferencesHelper;
import com.mitabex.fongool.utils.StreamClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Runs the app's screens under Robolectric beside a device that the test plays itself. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    /**
     * Every activity built by start, so tearDownApp can destroy those still alive.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        PhoneStandIn.install(app);
        // Stored before any screen starts, so every screen reads it as already set.
        PreferencesHelper.putBooleanValue(app, "declare_agree_share_key", true);
    }

    @After
    public void tearDownApp() {
        for (ActivityController<?> controller : controllers) {
            // Activities a test already destroyed are skipped.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        // The links are process singletons: each test starts as a new process would.
        SocketClient.getInstance().stop();
        SocketClient.getInstance().setConnect(false);
        StreamClient.getInstance().setIsActive(false);
        // Runs whatever the stops posted to the main thread before Glide is torn down.
        shadowOf(Looper.getMainLooper()).idle();
        Glide.tearDown();
    }

    protected <T extends Activity> T start(Class<T> type) {
        // setup takes the activity through create, start and resume before it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        controllers.add(controller);
        return controller.get();
    }

    protected <T extends Activity> ActivityController<T> controller(T activity) {
        for (ActivityController<?> controller : controllers) {
            // Matched by identity, so the cast returns the controller that built this very
            // activity.
            if (controller.get() == activity) return (ActivityController<T>) controller;
        }
        // An activity not started through start has no controller here.
        throw new IllegalArgumentException();
    }

    /** Lets the main looper and the device threads run for the given time. */
    protected static void run(long millis) {
        // Works in 20 ms steps: run(100) sleeps and idles five times, and run(30) rounds up to two
        // steps.
        for (long passed = 0; passed < millis; passed += 20) {
            try {
                // The real sleep gives the socket and device threads time. idleFor then advances
                // the looper's clock and runs the main-thread tasks now due.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    protected static void waitUntil(String what, BooleanSupplier condition) {
        // At most 250 steps of 20 ms, about 5 s, stopping early once the condition holds. The
        // assert message names what was awaited.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) run(20);
        assertTrue(what, condition.getAsBoolean());
    }

    protected static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was created but isn't showing counts as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    protected static byte[] jpeg(int width, int height) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A new image is all black; the bytes only need to be a valid JPEG of the given size.
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The Wi-Fi camera as the app's code reads it: kind A streams over TCP 7070 and talks on UDP
     * 7099; kind B sends "MJPG" frames to the StreamClient port. Each records what the app sends
     * and answers {} with its name.
     */
    protected static class Device implements Closeable {
        /**
         * Every datagram the app sent, in arrival order. It is locked because the receive thread
         * adds to it while test code reads it.
         */
        final List<byte[]> commands = new ArrayList<>();
        final DatagramSocket udp;
        private ServerSocket tcp;
        /**
         * The TCP connection being fed; endStream sets it to null to end the feed.
         */
        private volatile Socket stream;
        /**
         * Where UDP replies go: fixed for kind B, and learned from the app's latest datagram for
         * kind A.
         */
        private volatile SocketAddress app;
        private volatile boolean closed;

        static Device kindA(byte[] jpeg) throws IOException {
            // Kind A listens on UDP 7099 and waits for the app to speak first, so its reply
            // address starts out null.
            Device device = new Device(new DatagramSocket(7099), null);
            device.tcp = new ServerSocket();
            // Reuse lets a later test bind 7070 again while an earlier connection on it is still
            // closing.
            device.tcp.setReuseAddress(true);
            device.tcp.bind(new InetSocketAddress(7070));
            thread(() -> device.stream(jpeg));
            return device;
        }

        static Device kindB(byte[] jpeg, int angle) throws IOException {
            // Kind B sends from any free port to StreamClient's port on loopback.
            Device device = new Device(new DatagramSocket(), new InetSocketAddress("127.0.0.1", StreamClient.PORT));
            thread(() -> {
                while (!device.closed) {
                    // In the layout StreamClient reads: a 12-byte header with 640×480 and the JPEG
                    // length, then the JPEG, then 2 angle bytes, 14 + n bytes in all.
                    device.send(ByteBuffer.allocate(14 + jpeg.length).put("MJPG".getBytes()).putShort((short) 640)
                            .putShort((short) 480).putInt(jpeg.length).put(jpeg).putShort((short) angle).array());
                    // About ten frames a second until closed.
                    sleep(100);
                }
            });
            return device;
        }

        private Device(DatagramSocket udp, SocketAddress app) {
            this.udp = udp;
            this.app = app;
            // Every device listens for the app's datagrams from the start.
            thread(this::receive);
        }

        private static void thread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            // Daemon, so a device thread still blocked after a test doesn't keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        private static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException ignored) {
            }
        }

        private void stream(byte[] jpeg) {
            while (!closed) {
                // Serves one connection at a time; when it breaks or ends, the loop accepts the
                // next one unless closed is set.
                try (Socket socket = tcp.accept()) {
                    stream = socket;
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    // Keeps feeding until endStream or a newer connection replaces stream.
                    while (stream == socket) {
                        // TCP frame: a 4-byte length, 2-byte width and 2-byte height, all high
                        // byte first, then the JPEG.
                        out.writeInt(jpeg.length);
                        out.writeShort(640);
                        out.writeShort(480);
                        out.write(jpeg);
                        sleep(100);
                    }
                } catch (IOException ignored) {
                }
            }
        }

        private void receive() {
            byte[] buffer = new byte[2048];
            while (!closed) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    udp.receive(packet);
                } catch (IOException e) {
                    return;
                }
                // Kind A answers whoever spoke last.
                if (tcp != null) app = packet.getSocketAddress();
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                synchronized (commands) {
                    commands.add(data);
                }
                // An empty datagram is answered with the name NUL-padded to 24 bytes, which
                // StreamClient passes on whole as a control packet.
                if (data.length == 0) send(Arrays.copyOf("CAM-7".getBytes(), 24));
            }
        }

        void send(byte... data) {
            try {
                // Nothing is sent until a reply address is known.
                if (app != null) udp.send(new DatagramPacket(data, data.length, app));
            } catch (IOException ignored) {
            }
        }

        boolean received(byte... command) {
            synchronized (commands) {
                for (byte[] data : commands) {
                    // Compares whole datagrams, so received(1, 1) needs a datagram of exactly
                    // those two bytes.
                    if (Arrays.equals(data, command)) return true;
                }
                return false;
            }
        }

        /** The device ends its stream, as when it is switched off. */
        void endStream() throws IOException {
            Socket socket = stream;
            // Cleared before closing so the writer loop sees the change; closing also breaks a
            // write in progress.
            stream = null;
            if (socket != null) socket.close();
        }

        @Override
        public void close() throws IOException {
            // Set first, so the accept and receive loops end rather than start over when their
            // sockets close.
            closed = true;
            endStream();
            udp.close();
            if (tcp != null) tcp.close();
        }
    }
}
