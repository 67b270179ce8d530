/*
 * A singleton that ties an RTSP video player to a UDP control link on the device. initVideoView
 * sets up an IjkVideoView with fixed options and listeners. When the player is prepared, the class
 * opens the UDP link on port 7099 and starts a heartbeat every second; on error or completion it
 * closes the link. Registered OnVideoListeners receive onConnect, onVideo for raw frames,
 * onReceiver for UDP data and onDisconnect. sendLock keeps sending and teardown from running at
 * the same time, and isChangeLanguage makes the next prepare skip opening the link and makes
 * teardown skip while the flag is set.
 */
package com.mitabex.fongool.socket;

import com.mitabex.fongool.interfaces.OnVideoListener;
import com.mitabex.fongool.utils.Dbug;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import tv.danmaku.ijk.media.widget.IjkMpOptions;
import tv.danmaku.ijk.media.widget.IjkVideoView;

public class SocketClient {
    /**
     * The device's address; the system property fongool.device.host points the player and the
     * control link elsewhere, such as at a device stand-in on this machine.
     */
    private static final String DEVICE_HOST = System.getProperty("fongool.device.host", "192.168.1.1");
    /**
     * The RTSP stream on port 7070 of DEVICE_HOST, used by initVideoView, start and the delayed
     * restart.
     */
    private String mVideoPath = "rtsp://" + DEVICE_HOST + ":7070/webcam";
    private  UdpComm udpComm;
    private Timer netSendTimer; //发送UDP数据
    private static String TAG = "SocketClient";
    /**
     * Held by debugSend and by the teardown in cancelUdpTask, so a heartbeat either sends before
     * udpComm is closed or finds it null afterwards.
     */
    private final ReentrantLock sendLock = new ReentrantLock();
    /**
     * Screens add and remove listeners on the UI thread while the player and the UDP link call
     * them on their own threads, so each call goes through a copy that no change can break.
     */
    private List<OnVideoListener> mOnVideoListeners = new CopyOnWriteArrayList<>();
    /**
     * Delay in milliseconds between the stop and the restart in stopAndRestartPlayback.
     */
    private static final int RECONNECT_INTERVAL = 500;
    /**
     * When set, startUdpTask clears the flag and opens no link, and cancelUdpTask returns without
     * telling listeners or closing anything.
     */
    private boolean isChangeLanguage;
    public void setChangeLanguage(boolean changeLanguage) {
        isChangeLanguage = changeLanguage;
    }
    private static final int VIDEO_VIEW_RENDER = 2;//视图渲染类型
    private static final int VIDEO_VIEW_ASPECT = 3;//视图纵横比

    private static SocketClient mSocketClient;
    /**
     * Creates the shared instance on the first call; the second check under the class lock keeps
     * two racing threads from each creating one.
     */
    public static SocketClient getInstance(){
        if (mSocketClient == null) {
            synchronized (SocketClient.class) {
                if (mSocketClient == null) {
                    mSocketClient = new SocketClient();
                }
            }
        }
        return mSocketClient;
    }

    /**
     * Changed only through setConnect by callers; nothing in this class sets it.
     */
    private boolean isConnect = false;

    public boolean isConnect() {
        return isConnect;
    }

    public void setConnect(boolean connect) {
        isConnect = connect;
    }

    /**
     * 添加监听接口
     */
    public void addOnVideoListener(OnVideoListener listener) {
        if ((mOnVideoListeners != null)) {
            mOnVideoListeners.add(listener);
        }
    }

    public void removeOnVideoListener(OnVideoListener listener) {
        if ((mOnVideoListeners != null)) {
            mOnVideoListeners.remove(listener);
        }
    }

    private IjkVideoView mVideoView;
    /**
     * Returns false for a null view and keeps any earlier one. The listeners are attached before
     * the path is set, so the prepare and errors of that path reach this class.
     */
    public boolean initVideoView(IjkVideoView videoView) {
        if(videoView == null){
            return false;
        }
        mVideoView = videoView;
        mVideoView.setRender(VIDEO_VIEW_RENDER);
        mVideoView.setAspectRatio(VIDEO_VIEW_ASPECT);
        mVideoView.setOnPreparedListener(mPlayerPreparedListener);
        mVideoView.setOnErrorListener(mPlayerErrorListener);
        mVideoView.setOnReceivedOriginalDataListener(mReceivedOriginalDataListener);
        mVideoView.setOnCompletionListener(mPlayerCompletionListener);
        applyOptionsToVideoView(mVideoView);
        mVideoView.setVideoPath(mVideoPath);
        return true;
    }

    private void applyOptionsToVideoView(IjkVideoView videoView) {
        // A fresh default option set is filled on each call; readtimeout 5000000 is marked as 5 s,
        // which means the value is in microseconds.
        IjkMpOptions options = IjkMpOptions.defaultOptions();
        options.setPlayerOption("mediacodec", 0L);  //0软解,1硬解
        options.setPlayerOption("readtimeout", 5000000L);  //5s
        options.setPlayerOption("preferred-image-type", 0L);
        options.setPlayerOption("image-quality-min", 2L);  //拍照的
        options.setPlayerOption("image-quality-max", 20L);   //拍照的
        options.setPlayerOption("preferred-video-type", 2L);   //录像的
        options.setPlayerOption("video-need-transcoding", 1L);  //录像的
        options.setPlayerOption("mjpeg-pix-fmt", 1L);
        options.setPlayerOption("video-quality-min", 2L);  //录像的
        options.setPlayerOption("video-quality-max", 20L);   //录像的
        options.setPlayerOption("x264-option-preset", 0L);
        options.setPlayerOption("x264-option-tune", 5L);
        options.setPlayerOption("x264-option-profile", 1L);
        options.setPlayerOption("x264-params", "crf=23");
        options.setPlayerOption("auto-drop-record-frame", 3L);
        options.setCodecOption("err_detect", "explode");
        videoView.setOptions(options);
    }

    private final IjkVideoView.IVideoView.OnPreparedListener mPlayerPreparedListener = new IjkVideoView.IVideoView.OnPreparedListener() {
        @Override
        public void onPrepared(IjkVideoView iVideoView) {
            // Raw frame output is turned on only once the player is prepared; those frames feed
            // mReceivedOriginalDataListener.
            mVideoView.setOutputOriginalVideo(true);
            startUdpTask();
            if (mOnVideoListeners != null && mOnVideoListeners.size() > 0) {
                for (OnVideoListener listener : mOnVideoListeners) {
                    listener.onConnect();
                }
            }
        }
    };

    private final IjkVideoView.IVideoView.OnErrorListener mPlayerErrorListener = new IjkVideoView.IVideoView.OnErrorListener() {
        @Override
        public boolean onError(IjkVideoView iVideoView, int what, int extra) {
            // Schedules a restart, then closes the link and reports onDisconnect; the restarted
            // player's prepare opens a new link.
            stopAndRestartPlayback();//在错误之后，Stop#mVideoView
            cancelUdpTask();
            return true;
        }
    };
    private final IjkVideoView.IVideoView.OnReceivedOriginalDataListener mReceivedOriginalDataListener = new IjkVideoView.IVideoView.OnReceivedOriginalDataListener() {
        @Override
        public void onReceivedOriginalData(IjkVideoView iVideoView, byte[] data, int width, int height, int divAngle, int divMode) {
            if (mOnVideoListeners != null && mOnVideoListeners.size() > 0) {
                for (OnVideoListener listener : mOnVideoListeners) {
                    // Listeners get only the bytes; width, height, angle and mode are dropped
                    // here.
                    listener.onVideo(data);
                }
            }

        }
    };

    private final IjkVideoView.IVideoView.OnCompletionListener mPlayerCompletionListener = new IjkVideoView.IVideoView.OnCompletionListener() {
        @Override
        public void onCompletion(IjkVideoView iVideoView) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
            cancelUdpTask();
        }
    };

    private void startUdpTask(){
        if (isChangeLanguage) {
            isChangeLanguage = false;
            return;
        }
        // The callback is replaced on every prepare, so UDP data goes to the current listener
        // list.
        udpComm = UdpComm.getInstance(DEVICE_HOST, 7099);
        udpComm.setCallback(new UdpComm.UdpCommCallback() {
            @Override
            public void onReceiveData(byte[] data) {
                if (mOnVideoListeners != null && mOnVideoListeners.size() > 0) {
                    for (OnVideoListener listener : mOnVideoListeners) {
                        listener.onReceiver(data);
                    }
                }
                // Logs each packet both as text and as a list of byte values.
                Dbug.d("Udp Recv","STR(" + new String(data) + "), HEX(" + Arrays.toString(data) + ")");
            }
        });
        udpComm.initSendRecvThread();

        // The heartbeat fires at once, then every 1000 ms until cancelUdpTask. A second prepare
        // replaces the timer, so the first one is cancelled.
        if (netSendTimer != null) netSendTimer.cancel();
        netSendTimer = new Timer();
        netSendTimer.schedule(new HeartBeatTask(), 0L, 1000L);
    }

    public void debugSend(byte[] buffer) {
        // The lock is taken even when no link exists, so the send waits for any teardown in
        // progress.
        sendLock.lock();
        if (udpComm != null) {
            udpComm.send(buffer);
        }
        sendLock.unlock();
    }

    private void cancelUdpTask(){
        if (isChangeLanguage) {
            return;
        }
        if (mOnVideoListeners != null && mOnVideoListeners.size() > 0) {
            for (OnVideoListener listener : mOnVideoListeners) {
                // Listeners are told before the lock is taken and the link is closed.
                listener.onDisconnect();
            }
        }
        sendLock.lock();
        if (netSendTimer != null) {
            netSendTimer.cancel();
            netSendTimer = null;
        }
        if (udpComm != null) {
            // The callback is cleared and the field nulled, so later heartbeats through debugSend
            // do nothing.
            udpComm.setCallback(null);
            udpComm.closeClient();
            udpComm = null;
        }
        sendLock.unlock();
    }

    private class HeartBeatTask extends TimerTask {
        @Override
        public void run() {
            // Sent on every timer tick through debugSend, so it shares the lock with teardown.
            byte[] heartBeatBuff = {0x01,0x01};
            debugSend(heartBeatBuff);//调试发送
        }
    }

    public boolean isActive(){
        // True only while a view has been stored and it is playing.
        return (mVideoView != null && mVideoView.isPlaying());
    }

    /**
     * 开始视频显示
     */
    public void start() {
        // Does nothing until initVideoView has stored a view; the UDP link is opened later by the
        // prepared callback, not here.
        if (mVideoView != null) {
            mVideoView.setRender(VIDEO_VIEW_RENDER);
            mVideoView.setAspectRatio(VIDEO_VIEW_ASPECT);
            mVideoView.setVideoPath(mVideoPath);
            mVideoView.start();
        }
    }

    /**
     * 结束视频显示
     */
    public void stop() {
        // Same teardown as the completion listener, used when the screen stops the video.
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
            cancelUdpTask();
        }
    }

    public void stopAndRestartPlayback() {
        // Both runnables go on the view's message queue: teardown runs first and the restart
        // follows 500 ms later. mVideoView must already be set.
        mVideoView.post(new Runnable() {
            public void run() {
                mVideoView.stopPlayback();
                mVideoView.release(true);
                mVideoView.stopBackgroundPlay();
            }
        });

        mVideoView.postDelayed(new Runnable() {
            public void run() {
                mVideoView.setRender(VIDEO_VIEW_RENDER);
                mVideoView.setAspectRatio(VIDEO_VIEW_ASPECT);
                mVideoView.setVideoPath(mVideoPath);
                mVideoView.start();
            }
        }, RECONNECT_INTERVAL);
    }

}
