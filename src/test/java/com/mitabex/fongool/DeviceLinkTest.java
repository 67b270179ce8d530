/*
 * Starts MainActivity beside a Device and checks the screens and the two link singletons. A kind A
 * device must show its name, get heartbeats, and close the stream screen when its stream ends. A
 * kind B device must make StreamClient active until Wi-Fi is lost. A frame handed out while a
 * screen leaves must not stop the player. With no device the player keeps retrying.
 */
package com.mitabex.fongool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitabex.fongool.activity.MainActivity;
import com.mitabex.fongool.activity.StreamActivity;
import com.mitabex.fongool.interfaces.OnVideoListener;
import com.mitabex.fongool.socket.SocketClient;
import com.mitabex.fongool.utils.StreamClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Connecting to a device: both links as MainActivity joins them, and the device going away. */
public class DeviceLinkTest extends AppTest {

    private void assertConnected(MainActivity main) {
        // Connected means the name text reads CAM-7, the name Device answers with, and the home
        // background is the connected image.
        waitUntil("device name", () -> "CAM-7".equals(((TextView) main.findViewById(R.id.main_wifi_name_tv)).getText().toString()));
        ImageView background = main.findViewById(R.id.main_home_background_im);
        assertEquals(R.mipmap.icon_home_connect, shadowOf(background.getDrawable()).getCreatedFromResId());
        main.findViewById(R.id.main_home_start_btn).performClick();
        // The start button must open StreamActivity.
        assertEquals(StreamActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void kindAPlaysTheStreamAndTalksOnTheControlLink() throws Exception {
        try (Device device = Device.kindA(jpeg(640, 480))) {
            MainActivity main = start(MainActivity.class);
            assertConnected(main);
            assertTrue(SocketClient.getInstance().isActive());
            // Waits for the app to send the two-byte datagram 1, 1 on the control link.
            waitUntil("heartbeat", () -> device.received((byte) 1, (byte) 1));

            StreamActivity stream = start(StreamActivity.class);
            assertFalse(stream.isFinishing());
            // Ending the TCP stream must close the stream screen and put the default name back on
            // the main screen.
            device.endStream();
            waitUntil("stream screen closes", stream::isFinishing);
            waitUntil("main screen not connected", () -> app.getString(R.string.main_wifi_name)
                    .equals(((TextView) main.findViewById(R.id.main_wifi_name_tv)).getText().toString()));
        }
    }

    @Test
    public void aScreenLeftWhileAFrameIsHandedOutKeepsThePlayerGoing() throws Exception {
        try (Device device = Device.kindA(jpeg(640, 480))) {
            start(MainActivity.class);
            waitUntil("player connects", () -> SocketClient.getInstance().isActive());
            StreamActivity stream = start(StreamActivity.class);
            // handingOut opens once the first frame is inside the listener; left opens once the
            // screen has paused and stopped.
            CountDownLatch handingOut = new CountDownLatch(1), left = new CountDownLatch(1);
            AtomicInteger frames = new AtomicInteger();
            OnVideoListener last = new OnVideoListener() {
                public void onVideo(byte[] buffer) {
                    // Only the first call blocks; later frames just count, and that count is what
                    // "frames go on" waits for.
                    if (frames.incrementAndGet() > 1) return;
                    handingOut.countDown();
                    try {
                        // Holds the first delivery for up to 5 s, so the screen leaves while a
                        // frame is still being handed out.
                        left.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                }

                public void onReceiver(byte[] buffer) {
                }

                public void onConnect() {
                }

                public void onDisconnect() {
                }
            };
            SocketClient.getInstance().addOnVideoListener(last);
            assertTrue(handingOut.await(5, TimeUnit.SECONDS));
            // The screen leaves while the first frame is held.
            controller(stream).pause().stop();
            left.countDown();
            run(500);
            assertTrue(SocketClient.getInstance().isActive());
            // More than three calls in all, so at least three frames arrived after the held one.
            waitUntil("frames go on", () -> frames.get() > 3);
            // The singleton outlives the test, so the listener is taken off before the test ends.
            SocketClient.getInstance().removeOnVideoListener(last);
        }
    }

    @Test
    public void kindBSendsFramesToTheStreamClient() throws Exception {
        try (Device device = Device.kindB(jpeg(640, 480), 0)) {
            MainActivity main = start(MainActivity.class);
            assertConnected(main);
            assertTrue(StreamClient.getInstance().isActive());
            // Waits for the app to send the datagram 8, 2.
            waitUntil("name received", () -> device.received((byte) 8, (byte) 2));

            // The phone leaves the device's Wi-Fi.
            device.close();
            // 300 ms lets the device's threads stop before the broadcast.
            run(300);
            // A disconnected Wi-Fi state, in the form of the system's network-state broadcast.
            Intent lost = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                            NetworkInfo.State.DISCONNECTED));
            app.sendBroadcast(lost);
            run(100);
            // The broadcast alone must clear StreamClient's flag and reset the name.
            assertFalse(StreamClient.getInstance().isActive());
            assertEquals(app.getString(R.string.main_wifi_name), ((TextView) main.findViewById(R.id.main_wifi_name_tv)).getText().toString());
        }
    }

    @Test
    public void withoutDeviceThePlayerKeepsRetryingAndTheStreamScreenCloses() {
        MainActivity main = start(MainActivity.class);
        // After 1.5 s with no device, neither link may report itself active.
        run(1500);
        assertFalse(SocketClient.getInstance().isActive());
        assertFalse(StreamClient.getInstance().isActive());
        // With no connection, StreamActivity finishes as soon as it starts.
        assertTrue(start(StreamActivity.class).isFinishing());
        // A device that turns up later is found by the player's next attempt.
        try (Device device = Device.kindA(jpeg(640, 480))) {
            // The later device must be connected within waitUntil's limit of about 5 s.
            waitUntil("player connects", () -> SocketClient.getInstance().isActive());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
