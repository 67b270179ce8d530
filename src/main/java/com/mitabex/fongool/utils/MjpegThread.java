/*
 * Consumes JPEG frames queued by drawBitmap and turns each into a Bitmap for OnMjpegListener.
 * Setters change the processing between frames. Each frame is decoded and can then be
 * centre-zoomed, cropped to a square, rotated, masked to a circle (display mode 0), given a fixed
 * 90 degree turn, saved and mirrored. While the VideoModel reports recording, each frame is also
 * scaled, converted to ARGB and encoded to YUV on a thread pool into yuv42sp; a Timer feeds the
 * latest result to the encoder at fps. release stops the loop, the timer and the pool.
 */
package com.mitabex.fongool.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.mitabex.fongool.interfaces.OnMjpegListener;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class MjpegThread extends Thread {
    private static final String tag = "MjpegThread";
    private Context mContext;
    private boolean isShrink = false;  //画面是否放大
    /**
     * Holds JPEG bytes waiting to be decoded; addData and run share its monitor for wait and
     * notify.
     */
    private final LinkedBlockingQueue<byte[]> mBufList = new LinkedBlockingQueue<>(5);
    /**
     * The timer period is 1000/fps milliseconds, 50 at the default 20; a value of 0 keeps
     * openTimer from scheduling.
     */
    private int fps = 20;
    private volatile boolean isWaiting = false;
    private volatile boolean isVideoThreadRunning = false;
    private boolean isSavePicture = false;

    private boolean isTurnBitmap;

    private boolean isMirror = false; //是否左右镜像
    private String photoPath = "";
    private OnMjpegListener mOnMjpegListener;
    private static BitmapFactory.Options bitmapOptions;
    private VideoModel videoModel;//视频模式

    /**
     * Latest encoded YUV frame; the pool tasks write it and the timer thread reads it.
     */
    private byte[] yuv42sp;
    private Timer timer;
    private ExecutorService cachedThreadPool ;//线程池
    private Paint paint;
    private int mjpegWidth, mjpegHeight;
    private int[] argb;
    /**
     * Ticket counters for the encode tasks; the check inside the task in run uses them to drop
     * results that finish late.
     */
    private final AtomicInteger encodeTime = new AtomicInteger(1), encodeEnd = new AtomicInteger(1);
    private float rotateAngle = 0f;
    private boolean isRotate = false;


    private int streamType = 1;
    /**
     * Mode 0 applies the circular mask and is the only mode where rotateAngle is used.
     */
    private int displayMode = 0; //0:圆形显示

    public MjpegThread(Context context) {
        this.mContext = context;
        // The options are static, so each new instance replaces the ones shared by every instance.
        bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bitmapOptions.inPurgeable = true;
        cachedThreadPool = Executors.newCachedThreadPool();
    }

    public void drawBitmap(byte[] buffer) {
        addData(buffer);
    }

    void addData(byte[] buffer) {
        // Drops the oldest frame when one slot or none remains, so this method alone keeps the
        // queue at four frames or fewer and put does not wait. For example, at size 4 one frame is
        // polled to give 3, and then put makes it 4.
        if (mBufList.remainingCapacity() <= 1) {
            mBufList.poll();
        }
        try {
            mBufList.put(buffer);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (isWaiting) {
            // run holds this monitor while it processes a frame, so the notify waits until the
            // consumer is inside wait().
            synchronized (mBufList) {
                mBufList.notify();
            }
        }
    }

    public void setOnMjpegListener(OnMjpegListener mOnMjpegListener) {
        this.mOnMjpegListener = mOnMjpegListener;
    }

    public void setShrink(boolean isShrink) {
        this.isShrink = isShrink;
    }

    public void setStreamType(int streamType){
        this.streamType = streamType;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public void savePicture(String path) {
        // A request made while another is pending is ignored; the path is used by the next frame
        // that decodes.
        if (isSavePicture) {
            return;
        }
        this.photoPath = path;
        isSavePicture = true;
    }

    public boolean isSavePicture() {
        return isSavePicture;
    }

    public void setTurnBitmap(boolean isTurnBitmap) {
        this.isTurnBitmap = isTurnBitmap;
    }

    public void setMirror() {
        // Each call toggles mirroring.
        this.isMirror = !isMirror;
    }

    public boolean isMirror() {
        return isMirror;
    }

    public void setModel(VideoModel model) {
        this.videoModel = model;
    }



    public boolean getTurnBitmap() {
        return isTurnBitmap;
    }

    public int getMjpegWidth(){
        return this.mjpegWidth;
    }

    public int getMjpegHeight(){
        return this.mjpegHeight;
    }

    public void setRotate(float rotateAngle) {
        this.rotateAngle = rotateAngle;
    }

    public void setRotate(boolean rotate) {
        this.isRotate = rotate;
    }

    @Override
    public void run() {
        super.run();
        isVideoThreadRunning = true;
        // The lock is held for the whole loop and released only inside wait(), which is how
        // addData and release wake the thread.
        synchronized (mBufList) {
            while (isVideoThreadRunning) {
                if (mBufList.isEmpty()) {
                    try {
                        // This is set before the queue is looked at again and waited on, so a
                        // frame that addData puts in between is either seen here or notified; it
                        // is cleared once a frame is taken.
                        isWaiting = true;
                        if (mBufList.isEmpty()) mBufList.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                isWaiting = false;
                byte[] bytes = mBufList.remove();
                Bitmap mBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bitmapOptions);
                // A frame that does not decode is skipped, and the next one is shown.
                if (mBitmap == null) continue;
                mjpegWidth = mBitmap.getWidth();
                mjpegHeight = mBitmap.getHeight();

                int dstWidth = 0;
                int dstHeight = 0;

                int w = mBitmap.getWidth();
                int h = mBitmap.getHeight();

                // Centre zoom that keeps 75% of each side. For 640x480 it gives left=80, top=60,
                // width=480 and height=360; the clamps keep the region inside the bitmap.
                if (this.isShrink) {
                    float scale = 0.25f;
                    int left = (int)((w / 2) * scale);
                    int top = (int)((h / 2) * scale);
                    int width = ((w / 2) - left) * 2;
                    int height = ((h / 2) - top) * 2;
                    if (left <= 0) left = 0;
                    if (top <= 0) top = 0;
                    if (left >= w - width) left = w - width;
                    if (top >= h - height) top = h - height;
                    mBitmap = Bitmap.createBitmap(mBitmap, left, top, width, height);
                    w = mBitmap.getWidth();
                    h = mBitmap.getHeight();
                }

                // Compares the decoded size, so a non-square frame is centre-cropped to a square
                // of its shorter side.
                if (mjpegWidth != mjpegHeight) {
                    mBitmap = imageCrop(mBitmap, false);
                    w = mBitmap.getWidth();
                    h = mBitmap.getHeight();
                }
                // dstWidth and dstHeight stay 0 unless this rotation runs; the circle step uses
                // them to pick the source window.
                if (rotateAngle!=0 && this.displayMode==0){
                    mBitmap = BitmapUtil.rotateBitmap(rotateAngle,mBitmap);
                    Dbug.i(tag,"jpeg is rotate :"+rotateAngle);
                    dstWidth = mBitmap.getWidth();
                    dstHeight = mBitmap.getHeight();
                }

                if (isRotate){
                    mBitmap = BitmapUtil.rotateBitmap(90,mBitmap);
                }

                // Clears the output to transparent, draws a filled circle of radius half the
                // shorter side, then draws the frame with SRC_IN, so only pixels inside the circle
                // remain.
                if (this.displayMode == 0) {
                    float viewR, centerY;
                    int bitH , bitW;
                    if(w<=h){
                        viewR = w / 2;
                        centerY = w / 2;
                        bitW = h;
                        bitH = w;

                    }else{
                        viewR = h / 2;
                        centerY = h / 2;
                        bitW = w;
                        bitH = h;
                    }
                    Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(output);

                    paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setFilterBitmap(true);
                    paint.setColor(Color.BLACK);
                    // The destination rectangle; it is also the source unless rotateAngle changed
                    // the bitmap.
                    final Rect rect =  new Rect(0, 0, bitW, bitH);

                    Rect newRect = rect;
                    // After a rotateAngle turn, a w-by-h window centred in the rotated bitmap is
                    // drawn. For example, a 600x600 result with w=h=480 gives an offset of 60 and
                    // a source of (60,60,540,540).
                    if(dstWidth!=0 && dstHeight!=0){
                        int offsetX = (dstWidth - w)/2;
                        int offsetY = (dstHeight - h)/2;
                        newRect  = new Rect(offsetX,offsetY, offsetX+w,offsetY + h);
                    }


                    canvas.drawARGB(0, 0, 0, 0);
                    canvas.drawCircle(w / 2, centerY, viewR, paint);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    canvas.drawBitmap(mBitmap, newRect, rect, paint);
                    paint.setXfermode(null);
                    mBitmap = output;
                }

                // Every frame gets this 90 degree turn after the mask.
                mBitmap = BitmapUtil.rotateBitmap(90,mBitmap);
                if (videoModel!=null && videoModel.isRecording()) {
                    Matrix matrix = new Matrix();
                    float scaleWidth = 0f;
                    float scaleHeight = 0f;

                    // Frames 480 wide or narrower scale to 720x720 and wider ones to 1280x1280;
                    // for example, w=h=480 gives a scale of 1.5. w and h are the sizes from before
                    // the 90 degree turn.
                    if (w <= 480) {
                        scaleWidth = 720f / w;
                        scaleHeight = 720f / h;
                        mjpegWidth = 720;
                        mjpegHeight = 720;
                    } else {
                        scaleWidth = 1280f / w;
                        scaleHeight = 1280f / h;
                        mjpegWidth = 1280;
                        mjpegHeight = 1280;
                    }
                    if (scaleWidth != 0 && scaleHeight != 0) {
                        matrix.postScale(scaleWidth, scaleHeight);
                        mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, w, h, matrix, true);
                    }

                    // mjpegWidth and mjpegHeight now hold the recording size, so the getters
                    // report it while recording.
                    argb = videoModel.bitmap2argb(mBitmap);
                    // The task keeps this frame's pixels and size; the next frame changes the
                    // fields before the task may run.
                    final int[] frameArgb = argb;
                    final int frameWidth = mjpegWidth, frameHeight = mjpegHeight;

                    cachedThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Each task takes a ticket and publishes only if no later-ticketed
                            // task finished first. Tickets 2 and 3 start; if 3 finishes first,
                            // encodeEnd becomes 2, which is at most 3, so 3 publishes; then 2
                            // makes encodeEnd 3, which is more than 2, so it is dropped.
                            int encodeStart = encodeTime.incrementAndGet();
                            byte[] srcBytes = new byte[frameWidth * frameHeight * 3 / 2];
                            byte[] srcBytesP = new byte[frameWidth * frameHeight * 3 / 2];
                            videoModel.encodeYUV420SP(srcBytes, srcBytesP, frameArgb, frameWidth, frameHeight);
                            if (encodeEnd.incrementAndGet() <= encodeStart) {
                                if (videoModel.isYUV420P()) {
                                    yuv42sp = srcBytesP;
                                } else {
                                    yuv42sp = srcBytes;
                                }
                            }
                        }
                    });
                    // The first recording frame starts the timer; each later frame finds it
                    // already set.
                    openTimer();
                } else {
                    // Leaving recording stops feeding the encoder.
                    cancelTimer();
                }

                if (isSavePicture) {
                    isSavePicture = false;
                    // After saving, the shown frame is replaced by a blank w-by-h bitmap, so the
                    // listener gets an empty frame for this shot.
                    BitmapUtil.saveBitmap(photoPath, BitmapUtil.fakeBitmap(mBitmap,false));
                    File file = new File(photoPath);
                    AppUtils.mediaScanImage(mContext, file);
                    mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                }

                if (this.isMirror) {
                    Matrix matrix = new Matrix();
                    // A scale of -1 on x flips the frame left to right.
                    matrix.postScale(-1f, 1f);
                    mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
                }

                if (mOnMjpegListener != null) {
                    // The listener is called on this thread, once for each decoded frame.
                    mOnMjpegListener.onFrame(mBitmap);
                }
            }
            Dbug.e("stopRunning", "----->");
        }
    }

    void openTimer(){
        // Keeps at most one timer, and returning on an fps of 0 also avoids dividing by zero in
        // the period.
        if (timer!=null || fps==0){
            return;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Each tick sends whatever frame is latest, so one encoded frame is sent again
                // when encoding is slower than the period.
                if (yuv42sp == null || yuv42sp.length ==0){
                    return;
                }
                videoModel.offerEncoder(yuv42sp);
            }
        }, 100, 1000/this.fps);
    }

    void cancelTimer(){
        if (timer!=null){
            timer.cancel();
            timer = null;
        }
    }


    /**
     * This wakes the consumer so the loop re-checks the flag and exits. It blocks while a frame is
     * being processed. The recording timer and the encode pool end once the frame is done.
     */
    public void release() {
        isVideoThreadRunning = false;
        synchronized (mBufList) {
            mBufList.notify();
            mBufList.clear();
        }
        cancelTimer();
        // shutdown accepts no new tasks but lets tasks already submitted finish.
        cachedThreadPool.shutdown();
    }




    /**
     * Centre-crops to a square of the shorter side: 640x480 gives retX=80, retY=0 and a 480x480
     * result. When isRecycled is true, the input is recycled only if the result is a different
     * object and the input is not already recycled.
     */
    public static Bitmap imageCrop(Bitmap bitmap, boolean isRecycled) {
        int w = bitmap.getWidth(); // 得到图片的宽，高
        int h = bitmap.getHeight();
        int retX, retY;
        int nw, nh;
        if (w > h) {
            retX = (w - h) / 2;
            retY = 0;
            nw = h;
            nh = h;
        } else {
            retX = 0;
            retY = (h - w) / 2;
            nw = w;
            nh = w;
        }
        Bitmap output = Bitmap.createBitmap(bitmap, retX, retY, nw, nh, null,
                false);
        if (isRecycled && !bitmap.equals(output)) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        return output;
    }





}
