/*
 * Robolectric tests of StreamActivity against a Device that the test plays. The device serves a
 * JPEG picture, sends status byte arrays, and records the commands the app sends back so they can
 * be checked with received. openStream starts MainActivity, waits until StreamClient reports an
 * active link, then starts StreamActivity and waits for the first decoded picture. Each test works
 * inside try-with-resources so that the device is closed at the end. The tests cover the cropped
 * and zoomed picture, battery and light status, photo and record keys from kindA and kindB
 * devices, the storage check, the layout buttons and the front camera preview.
 */
package com.mitabex.fongool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaActionSound;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.camera.core.CameraState;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.mitabex.fongool.activity.BrowseFileActivity;
import com.mitabex.fongool.activity.MainActivity;
import com.mitabex.fongool.activity.StreamActivity;
import com.mitabex.fongool.standin.PhoneStandIn;
import com.mitabex.fongool.utils.AppUtils;
import com.mitabex.fongool.utils.StreamClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The stream screen with a device that the test plays. */
public class StreamScreenTest extends AppTest {

    private StreamActivity openStream() {
        start(MainActivity.class);
        // The stream screen is started only once StreamClient is active, so it finds a live link
        // when it opens.
        waitUntil("device found", () -> StreamClient.getInstance().isActive());
        StreamActivity stream = start(StreamActivity.class);
        waitUntil("picture", () -> ((ImageView) stream.findViewById(R.id.stream_mjpegview)).getDrawable() != null);
        return stream;
    }

    private static Bitmap picture(StreamActivity stream) {
        // The 300 ms run lets the shown picture catch up with the last change before it is read.
        run(300);
        return ((BitmapDrawable) ((ImageView) stream.findViewById(R.id.stream_mjpegview)).getDrawable()).getBitmap();
    }

    private static int image(StreamActivity stream, int id) {
        return shadowOf(((ImageView) stream.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static File[] files(String path) {
        File[] files = new File(path).listFiles();
        // listFiles returns null for a missing folder; an empty array lets the length checks work
        // either way.
        return files == null ? new File[0] : files;
    }

    @Test
    public void livePictureIsTheSquareCentreAndZoomsWhenNarrowed() throws Exception {
        try (Device device = Device.kindB(jpeg(640, 480), 30)) {
            StreamActivity stream = openStream();
            assertEquals(View.VISIBLE, stream.findViewById(R.id.stream_connect_view).getVisibility());
            Bitmap frame = picture(stream);
            // A 640 by 480 frame is cut to its centre 480 by 480 square.
            assertEquals(480, frame.getWidth());
            assertEquals(480, frame.getHeight());
            stream.findViewById(R.id.stream_narrow_btn).performClick();
            // Narrowing shows 360 pixels across, three quarters of 480, and enlarging returns to
            // 480.
            assertEquals(360, picture(stream).getWidth());
            stream.findViewById(R.id.stream_enlarge_btn).performClick();
            assertEquals(480, picture(stream).getWidth());
        }
    }

    @Test
    public void batteryIconAndLowBatteryDialogFollowTheDevice() throws Exception {
        try (Device device = Device.kindB(jpeg(64, 48), 0)) {
            StreamActivity stream = openStream();
            // Byte 1 of a kindB status is the battery percentage: 60 shows three bars, 40 two and
            // 10 one.
            int[][] levels = {{60, R.mipmap.n5_icon_camera_battery_3}, {40, R.mipmap.n5_icon_camera_battery_2},
                    {10, R.mipmap.n5_icon_camera_battery_1}};
            for (int[] level : levels) {
                device.send((byte) 0, (byte) level[0], (byte) 4, (byte) 0);
                waitUntil("battery " + level[0], () -> image(stream, R.id.stream_battery_im) == level[1]);
            }
            assertNull(dialog());
            // At 5 percent the low battery dialog appears, and after OK it returns 3 minutes later
            // while the level stays low.
            device.send((byte) 0, (byte) 5, (byte) 4, (byte) 0);
            waitUntil("low battery dialog", () -> dialog() != null);
            dialog().findViewById(R.id.dialog_battery_ok_btn).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
            assertNotNull("repeated after 3 minutes", dialog());
            dialog().dismiss();
            // While another screen is on top, the tip waits until this one is back.
            controller(stream).pause().stop().saveInstanceState(new Bundle());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
            controller(stream).restart().resume();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
            assertNotNull("repeated once back", dialog());
            dialog().dismiss();

            // At 30 the icon shows two bars and no dialog comes back after 3 minutes.
            device.send((byte) 0, (byte) 30, (byte) 4, (byte) 0);
            waitUntil("battery 30", () -> image(stream, R.id.stream_battery_im) == R.mipmap.n5_icon_camera_battery_2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
            assertNull("no repeat above 25", dialog());
            // At 2 percent the icon shows no bars.
            device.send((byte) 0, (byte) 2, (byte) 4, (byte) 0);
            waitUntil("battery 2", () -> image(stream, R.id.stream_battery_im) == R.mipmap.n5_icon_camera_battery_0);
        }
    }

    @Test
    public void aFrameThatDoesNotDecodeIsSkipped() throws Exception {
        // As on a phone, bytes that are no picture decode to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        final StreamActivity stream;
        // The first device sends bytes that are no picture. After it closes, a second device with
        // a real JPEG must still bring a picture, so the bad frames did not stop the stream.
        try (Device broken = Device.kindB("no picture".getBytes(), 0)) {
            start(MainActivity.class);
            waitUntil("device found", () -> StreamClient.getInstance().isActive());
            stream = start(StreamActivity.class);
            run(500);
        }
        try (Device device = Device.kindB(jpeg(64, 48), 0)) {
            waitUntil("picture", () -> ((ImageView) stream.findViewById(R.id.stream_mjpegview)).getDrawable() != null);
        }
    }

    @Test
    public void lightIconFollowsTheDeviceAndTheButtonAsksForTheNextLevel() throws Exception {
        int[] icons = {R.mipmap.icon_light_off, R.mipmap.icon_light_1, R.mipmap.icon_light_2, R.mipmap.icon_light_3};
        // Status byte 2 carries levels 1 to 4. Level 1 shows the off icon and its press sends 5,
        // 4; level 2 shows icon_light_1 and sends 5, 1; and so on along the two arrays.
        byte[] commands = {4, 1, 2, 3};
        try (Device device = Device.kindB(jpeg(64, 48), 0)) {
            StreamActivity stream = openStream();
            for (int level = 1; level <= 4; level++) {
                int icon = icons[level - 1];
                device.send((byte) 0, (byte) 80, (byte) level, (byte) 0);
                waitUntil("light " + level, () -> image(stream, R.id.stream_light_btn) == icon);
                stream.findViewById(R.id.stream_light_btn).performClick();
                byte command = commands[level - 1];
                waitUntil("command for level " + level, () -> device.received((byte) 5, command));
            }
        }
    }

    @Test
    public void photoButtonAndPhotoKeySaveAJpegWithAShutterSound() throws Exception {
        try (Device device = Device.kindB(jpeg(640, 480), 0)) {
            StreamActivity stream = openStream();
            String photos = AppUtils.getPhotoPath(stream);
            stream.findViewById(R.id.stream_photo_btn).performClick();
            // The wait also needs a non-zero length, so an empty file that was just created does
            // not pass.
            waitUntil("photo saved", () -> files(photos).length == 1 && files(photos)[0].length() > 0);
            assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
            byte[] saved = Files.readAllBytes(files(photos)[0].toPath());
            // A saved JPEG starts with the bytes FF D8.
            assertEquals((byte) 0xFF, saved[0]);
            assertEquals((byte) 0xD8, saved[1]);

            // A status with 77 in byte 3 acts as the photo key and saves a second file.
            device.send((byte) 0, (byte) 80, (byte) 4, (byte) 77);
            waitUntil("photo key", () -> files(photos).length == 2);
        }
    }

    @Test
    public void kindAKeysCountUpAndAreAcknowledged() throws Exception {
        try (Device device = Device.kindA(jpeg(640, 480))) {
            start(MainActivity.class);
            // A kindA device is first seen through the app's command 1, 1, which this step calls a
            // heartbeat.
            waitUntil("heartbeat", () -> device.received((byte) 1, (byte) 1));
            StreamActivity stream = start(StreamActivity.class);
            waitUntil("picture", () -> ((ImageView) stream.findViewById(R.id.stream_mjpegview)).getDrawable() != null);
            String photos = AppUtils.getPhotoPath(stream);

            // A 4-byte status is enough for the light.
            device.send((byte) 0, (byte) 0, (byte) 80, (byte) 2);
            // In a kindA status the light level sits in byte 3, where kindB uses byte 2.
            waitUntil("light from byte 3", () -> image(stream, R.id.stream_light_btn) == R.mipmap.icon_light_1);

            // An 8-byte status carries a key: 77 in byte 4 with 1 in byte 5 takes a photo, and the
            // app acknowledges it with 2, 1.
            device.send((byte) 0, (byte) 0, (byte) 80, (byte) 2, (byte) 77, (byte) 1, (byte) 0, (byte) 0);
            waitUntil("photo key 1", () -> files(photos).length == 1 && device.received((byte) 2, (byte) 1));
            // Clearing the recorded commands lets the check after the repeat see only commands
            // sent from now on.
            device.commands.clear();
            run(700);
            // The same 8 bytes again bring neither a second photo nor another acknowledgement.
            device.send((byte) 0, (byte) 0, (byte) 80, (byte) 2, (byte) 77, (byte) 1, (byte) 0, (byte) 0);
            run(700);
            assertFalse("the same count again is no new press", device.received((byte) 2, (byte) 1));
            assertEquals(1, files(photos).length);

            // 88 in byte 4 is the record key: byte 6 at 1 starts recording, acknowledged with 2,
            // 2, and byte 6 at 2 stops it.
            device.send((byte) 0, (byte) 0, (byte) 80, (byte) 2, (byte) 88, (byte) 1, (byte) 1, (byte) 0);
            waitUntil("record key starts recording", () -> stream.findViewById(R.id.stream_record_timer_tv).getVisibility() == View.VISIBLE);
            assertTrue(device.received((byte) 2, (byte) 2));
            device.send((byte) 0, (byte) 0, (byte) 80, (byte) 2, (byte) 88, (byte) 1, (byte) 2, (byte) 0);
            waitUntil("record key stops recording", () -> stream.findViewById(R.id.stream_record_timer_tv).getVisibility() == View.GONE);
        }
    }

    @Test
    public void recordButtonWritesAGrowingMp4UntilPressedAgain() throws Exception {
        try (Device device = Device.kindB(jpeg(640, 480), 0)) {
            StreamActivity stream = openStream();
            stream.findViewById(R.id.stream_record_btn).performClick();
            TextView timer = stream.findViewById(R.id.stream_record_timer_tv);
            assertEquals(View.VISIBLE, timer.getVisibility());
            run(2100);
            // After 2100 ms the timer reads 00:00:02 in whole seconds.
            assertEquals("00:00:02", timer.getText().toString());
            File[] videos = files(AppUtils.getVideoPath(stream));
            assertEquals(1, videos.length);
            long size = videos[0].length();
            run(1000);
            // The mp4 file exists while recording and grows over the next second; once recording
            // stops, its size stays the same for 500 ms.
            assertTrue("the video grows", videos[0].length() > size);
            stream.findViewById(R.id.stream_record_btn).performClick();
            assertEquals(View.GONE, timer.getVisibility());
            size = videos[0].length();
            run(500);
            assertEquals(size, videos[0].length());

            // Leaving the screen stops a recording too.
            stream.findViewById(R.id.stream_record_btn).performClick();
            // Pausing and stopping with a recording running hides the timer, which shows that the
            // recording ended.
            controller(stream).pause().stop();
            assertEquals(View.GONE, timer.getVisibility());
        }
    }

    @Test
    public void recordingIsRefusedWith50MiBFree() throws Exception {
        try (Device device = Device.kindB(jpeg(64, 48), 0)) {
            StreamActivity stream = openStream();
            // Storage with 50 MiB free is mounted after the stream has opened; the record press
            // then shows the low-space toast and no timer.
            PhoneStandIn.mountStorage(50L * 1024 * 1024);
            stream.findViewById(R.id.stream_record_btn).performClick();
            run(100);
            assertEquals(app.getString(R.string.phone_space_inefficient), ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, stream.findViewById(R.id.stream_record_timer_tv).getVisibility());
        }
    }

    @Test
    public void mirrorScaleLockRotationBackAndGallery() throws Exception {
        try (Device device = Device.kindB(jpeg(64, 48), 0)) {
            StreamActivity stream = openStream();
            stream.findViewById(R.id.stream_mirror_btn).performClick();
            // Mirror and narrow both show their pressed images; narrow's is the background of the
            // scale layout rather than a button image.
            assertEquals(R.mipmap.icon_rotate_press, image(stream, R.id.stream_mirror_btn));
            stream.findViewById(R.id.stream_narrow_btn).performClick();
            assertEquals(R.mipmap.icon_narrow_press,
                    shadowOf(stream.findViewById(R.id.stream_scale_layout).getBackground()).getCreatedFromResId());

            stream.findViewById(R.id.stream_lock_btn).performClick();
            run(50);
            // Locking hides the bottom bar but keeps the lock button visible, so it can be pressed
            // again to unlock.
            assertEquals(View.INVISIBLE, stream.findViewById(R.id.stream_bottom_layout).getVisibility());
            assertEquals(View.VISIBLE, stream.findViewById(R.id.stream_lock_btn).getVisibility());
            stream.findViewById(R.id.stream_lock_btn).performClick();
            run(50);
            assertEquals(View.VISIBLE, stream.findViewById(R.id.stream_bottom_layout).getVisibility());

            stream.findViewById(R.id.stream_screen_btn).performClick();
            // The screen button asks for landscape. The qualifiers and configurationChange then
            // apply the land layout, in which the scale layout turns vertical and shows the
            // vertical pressed image with the narrow state kept.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, stream.getRequestedOrientation());
            RuntimeEnvironment.setQualifiers("+land");
            controller(stream).configurationChange();
            assertEquals(LinearLayout.VERTICAL, ((LinearLayout) stream.findViewById(R.id.stream_scale_layout)).getOrientation());
            assertEquals(R.mipmap.icon_narrow_press_vertical,
                    shadowOf(stream.findViewById(R.id.stream_scale_layout).getBackground()).getCreatedFromResId());
            // Rotation does not finish the activity; the back button below does.
            assertFalse(stream.isFinishing());

            stream.findViewById(R.id.stream_gallery_btn).performClick();
            assertEquals(BrowseFileActivity.class.getName(), shadowOf(stream).getNextStartedActivity().getComponent().getClassName());
            stream.findViewById(R.id.stream_back_btn).performClick();
            assertTrue(stream.isFinishing());
        }
    }

    @Test
    public void squeezingModeShowsTheFrontCameraAndHidesIt() throws Exception {
        try (Device device = Device.kindB(jpeg(64, 48), 0)) {
            StreamActivity stream = openStream();
            View preview = stream.findViewById(R.id.stream_camera_surface_view);
            stream.findViewById(R.id.stream_squeezing_btn).performClick();
            // Squeezing mode first asks for CAMERA. The grant result for request code 2, with 0
            // meaning granted, then shows the preview.
            assertEquals(Manifest.permission.CAMERA, shadowOf(stream).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            stream.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{0});
            assertEquals(View.VISIBLE, preview.getVisibility());
            ProcessCameraProvider provider = ProcessCameraProvider.getInstance(stream).get();
            // The first available camera reaching OPEN shows that the provider has bound it.
            waitUntil("front camera open", () -> provider.getAvailableCameraInfos().get(0).getCameraState().getValue() != null
                    && provider.getAvailableCameraInfos().get(0).getCameraState().getValue().getType() == CameraState.Type.OPEN);

            // A second press hides the preview, and the provider is shut down so that the camera
            // does not carry over into later tests.
            stream.findViewById(R.id.stream_squeezing_btn).performClick();
            assertEquals(View.GONE, preview.getVisibility());
            provider.shutdownAsync().get();
        }
    }
}
