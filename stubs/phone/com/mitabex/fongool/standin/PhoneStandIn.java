/*
 * Stand-in for the phone's own devices, which Robolectric, the app's host here, does not have: a
 * front camera for CameraX, an H.264 encoder for VideoModel, and mounted storage with this
 * machine's free space. All go through Robolectric's own shadows; the app's code is unchanged.
 */
package com.mitabex.fongool.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.util.Size;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.zip.Deflater;

public class PhoneStandIn {
    /** The camera HAL's format for JPEG (HAL_PIXEL_FORMAT_BLOB). */
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;
    private static final int MAX_FRAME_BYTES = 1280 * 1280 * 3 / 2;

    public static void install(Context context) {
        addFrontCamera(context);
        addEncoder();
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        mountStorage(storage.getUsableSpace());
    }

    public static void addFrontCamera(Context context) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_FRONT);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, new Size(320, 240))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(320, 240))
                .addOutputSize(HAL_PIXEL_FORMAT_BLOB, new Size(320, 240))
                .build());
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("1", characteristics);
    }

    /**
     * An encoder that takes semi-planar YUV420 frames and deflates each one into its output.
     */
    public static void addEncoder() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("standin.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 1280))
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(MAX_FRAME_BYTES, MAX_FRAME_BYTES + 1024, PhoneStandIn::deflate));
    }

    /**
     * Unlike a real AVC encoder, which outputs an H.264 bitstream, each output buffer here holds
     * the raw YUV input frame compressed with zlib deflate at its fastest level, so the bytes
     * produced cannot be decoded as video.
     */
    private static void deflate(ByteBuffer in, ByteBuffer out) {
        byte[] frame = new byte[in.remaining()];
        in.get(frame);
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        deflater.setInput(frame);
        deflater.finish();
        byte[] chunk = new byte[8192];
        while (!deflater.finished() && out.hasRemaining()) {
            out.put(chunk, 0, deflater.deflate(chunk, 0, Math.min(chunk.length, out.remaining())));
        }
        deflater.end();
    }

    /**
     * Mounted external storage with freeBytes available.
     */
    public static void mountStorage(long freeBytes) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Total, free and available counts are all set to freeBytes in whole
        // ShadowStatFs.BLOCK_SIZE blocks, so the volume reports no used space, unlike real
        // storage, and the count is capped at Integer.MAX_VALUE blocks.
        int blocks = (int) Math.min(Integer.MAX_VALUE, freeBytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }
}
