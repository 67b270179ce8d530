/*
 * Handles one recording at a time. init fixes the size, the frame rate and the encoder colour
 * format. startRecorder builds the encoder and the muxer file. offerEncoder queues each frame and
 * drains finished output into the muxer. stopRecorder sends end of stream, drains the rest and
 * frees both. The muxer starts only when the encoder reports its output format, and output before
 * that is not written. The recording methods are synchronized so frames and stop may come from
 * different threads.
 */
package com.mitabex.fongool.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the frames that MjpegThread offers: YUV420 frames into the H.264 encoder, its output
 * through MediaMuxer into an MP4 under AppUtils.getVideoPath.
 */
public class VideoModel {
    private static final String TAG = "VideoModel";
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * 10 ms, in the microseconds that MediaCodec's dequeue calls take.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * Caps one drain at 100 dequeues, so at end of stream it waits at most about 1 s (100 × 10
     * ms).
     */
    private static final int MAX_DRAIN_TRIES = 100;

    private final Context mContext;
    private MediaCodec mEncoder;
    private MediaMuxer mMuxer;
    /**
     * Stays -1 until the output format arrives and addTrack returns the real index.
     */
    private int mTrackIndex = -1;
    private boolean isMuxerStarted;
    private int mWidth, mHeight, mFps;
    /**
     * Used as is until init picks the encoder's own format.
     */
    private int mColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    /**
     * Counts only frames actually queued to the encoder; every presentation time is derived from
     * it.
     */
    private long mFrameIndex;
    /**
     * Volatile so isRecording() can be read from any thread without the lock.
     */
    private volatile boolean isRecording;
    private File mVideoFile;

    public VideoModel(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * startRecorder builds its format from these values, so init has to run first.
     */
    public void init(int width, int height, int fps) {
        mWidth = width;
        mHeight = height;
        mFps = fps;
        mColorFormat = selectColorFormat();
    }

    /**
     * The encoder's own colour format: semi-planar when it takes it, else planar.
     */
    private int selectColorFormat() {
        int planar = -1;
        // Walks every regular codec and looks only at AVC encoders.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(MIME_TYPE)) continue;
                for (int format : info.getCapabilitiesForType(type).colorFormats) {
                    if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                        // The first semi-planar offer wins at once; a planar one is only kept in
                        // case no encoder offers semi-planar.
                        return format;
                    } else if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                        planar = format;
                    }
                }
            }
        }
        return planar != -1 ? planar : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }

    /**
     * True only when selectColorFormat settled on planar, which means the encoder takes the planar
     * output of encodeYUV420SP.
     */
    public boolean isYUV420P() {
        return mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public synchronized void startRecorder() {
        if (isRecording) return;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
            // Four bits per pixel each second: 640×480 gives 1,228,800 bit/s.
            format.setInteger(MediaFormat.KEY_BIT_RATE, mWidth * mHeight * 4);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, mFps);
            // Asks for a key frame every second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mEncoder.start();
            File dir = new File(AppUtils.getVideoPath(mContext));
            dir.mkdirs();
            // Named after the start time to the second, as VID_ followed by date and time.
            mVideoFile = new File(dir, new SimpleDateFormat("'VID_'yyyyMMdd_HHmmss'.mp4'", Locale.US).format(new Date()));
            mMuxer = new MediaMuxer(mVideoFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Reset for each recording, so the track, muxer state and timestamps of an earlier
            // recording don't carry over.
            mTrackIndex = -1;
            isMuxerStarted = false;
            mFrameIndex = 0;
            // Set only after everything else succeeded. On failure, release leaves it false and
            // offerEncoder ignores frames.
            isRecording = true;
        } catch (IOException | RuntimeException e) {
            Dbug.e(TAG, "startRecorder failed: " + e);
            // Frees whatever was built before the failure.
            release();
        }
    }

    public synchronized void stopRecorder() {
        if (!isRecording) return;
        // Cleared first, so a second stopRecorder returns at once.
        isRecording = false;
        try {
            int index = mEncoder.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                // An empty input buffer flagged end of stream tells the encoder to flush. If no
                // buffer frees up within 10 ms, the drain is skipped and release stops the encoder
                // as it is.
                mEncoder.queueInputBuffer(index, 0, 0, presentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drainEncoder(true);
            }
        } catch (RuntimeException e) {
            Dbug.e(TAG, "stopRecorder failed: " + e);
        }
        // Runs even when the flush failed, so the encoder and muxer are always freed.
        release();
        // The file goes to AppUtils.mediaScanImage only after the muxer is stopped and released.
        AppUtils.mediaScanImage(mContext, mVideoFile);
    }

    /**
     * Feeds one YUV420 frame to the encoder and writes what it has encoded.
     */
    public synchronized void offerEncoder(byte[] yuv420) {
        if (!isRecording) return;
        try {
            int index = mEncoder.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer input = mEncoder.getInputBuffer(index);
                input.clear();
                // Never writes past the buffer: a longer frame is cut to fit, and a shorter one
                // queues only its own bytes.
                int size = Math.min(yuv420.length, input.remaining());
                input.put(yuv420, 0, size);
                // Takes its time from the count before this frame, so the first frame is at 0 µs.
                mEncoder.queueInputBuffer(index, 0, size, presentationTimeUs(), 0);
                mFrameIndex++;
            }
            // Drains even when no input buffer was free, so output keeps moving.
            drainEncoder(false);
        } catch (RuntimeException e) {
            Dbug.e(TAG, "offerEncoder failed: " + e);
        }
    }

    private long presentationTimeUs() {
        // At 30 fps, frame 45 is at 1,500,000 µs. max(1, ...) keeps a zero frame rate from
        // dividing by zero.
        return mFrameIndex * 1000000L / Math.max(1, mFps);
    }

    private void drainEncoder(boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int tries = 0; tries < MAX_DRAIN_TRIES; tries++) {
            // Without end of stream, it polls without waiting and returns at the first empty
            // result. At end of stream, it waits 10 ms each time until the end flag or 100 tries.
            int index = mEncoder.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) return;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer can start only after its one track is added, and the track needs the
                // encoder's output format.
                mTrackIndex = mMuxer.addTrack(mEncoder.getOutputFormat());
                mMuxer.start();
                isMuxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer output = mEncoder.getOutputBuffer(index);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec data went to the muxer with the output format.
                    info.size = 0;
                }
                // Config buffers (size set to 0) and output that arrives before the muxer started
                // are not written, but they are still released below.
                if (info.size > 0 && isMuxerStarted && output != null) {
                    // Position and limit mark out this sample within the codec's output buffer.
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    mMuxer.writeSampleData(mTrackIndex, output, info);
                }
                // Every dequeued buffer goes back to the codec, written or not; otherwise the
                // encoder runs out of output buffers.
                mEncoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }

    private void release() {
        isRecording = false;
        try {
            if (mEncoder != null) {
                mEncoder.stop();
                mEncoder.release();
            }
            if (mMuxer != null) {
                // MediaMuxer.stop throws on a muxer that never started, so it is called only after
                // start.
                if (isMuxerStarted) mMuxer.stop();
                mMuxer.release();
            }
        } catch (RuntimeException e) {
            Dbug.e(TAG, "release failed: " + e);
        }
        // Nulled even when stop or release threw, so the next startRecorder builds fresh ones.
        mEncoder = null;
        mMuxer = null;
        isMuxerStarted = false;
    }

    /**
     * The frame's pixels as ARGB, read through a fresh ARGB_8888 bitmap: that one has them to give
     * whatever the frame's own config and origin (under Robolectric's legacy graphics a rotated
     * bitmap has none).
     */
    public int[] bitmap2argb(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap argbBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Drawn at the origin with no paint, so every pixel is copied one to one into the
        // ARGB_8888 copy.
        new Canvas(argbBitmap).drawBitmap(bitmap, 0, 0, null);
        int[] argb = new int[width * height];
        argbBitmap.getPixels(argb, 0, width, 0, 0, width, height);
        // Only the temporary copy is recycled; the caller's bitmap is left as it was.
        argbBitmap.recycle();
        return argb;
    }

    /**
     * Converts ARGB pixels to YUV420 twice: semi-planar (Y, then U and V interleaved) into
     * yuv420sp and planar (Y, then all U, then all V) into yuv420p.
     */
    public void encodeYUV420SP(byte[] yuv420sp, byte[] yuv420p, int[] argb, int width, int height) {
        // With even width and height, both arrays need frameSize × 3/2 bytes. For 640×480, Y fills
        // 0..307199, planar U starts at 307200 and V at 384000.
        int frameSize = width * height;
        int yIndex = 0;
        int uvIndex = frameSize;
        int uIndex = frameSize;
        int vIndex = frameSize + frameSize / 4;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                // argb is row-major with one int per pixel, as bitmap2argb returns it.
                int r = (argb[index] >> 16) & 0xff;
                int g = (argb[index] >> 8) & 0xff;
                int b = argb[index] & 0xff;
                index++;
                // Integer BT.601 limited-range coefficients. White (255, 255, 255) gives Y 235, U
                // 128, V 128; black gives Y 16.
                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                // Clamped before the byte cast so out-of-range sums don't wrap around.
                byte yb = (byte) Math.max(0, Math.min(255, y));
                yuv420sp[yIndex] = yb;
                yuv420p[yIndex++] = yb;
                // One chroma sample per 2×2 block, taken from its top-left pixel (even row, even
                // column).
                if (j % 2 == 0 && i % 2 == 0) {
                    byte ub = (byte) Math.max(0, Math.min(255, u));
                    byte vb = (byte) Math.max(0, Math.min(255, v));
                    // Semi-planar keeps U before V in each pair.
                    yuv420sp[uvIndex++] = ub;
                    yuv420sp[uvIndex++] = vb;
                    yuv420p[uIndex++] = ub;
                    yuv420p[vIndex++] = vb;
                }
            }
        }
    }
}
