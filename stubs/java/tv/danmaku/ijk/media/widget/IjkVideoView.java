/*
 * Stand-in for the video player library's view (IjkVideoView): no served package has this API.
 * A plain player for the device stand-in: start() opens a TCP connection to the path's host and
 * port and reads frames, each the JPEG's length n in 4 bytes, width and height in 2 bytes each
 * (all high byte first), then the n bytes of JPEG. Listeners run as the player calls them:
 * prepared, error and completion on the main thread, original data on the player's thread. It
 * draws nothing.
 */
package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class IjkVideoView extends View {
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int MEDIA_ERROR_IO = -1004;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mPath;
    private IjkMpOptions mOptions = IjkMpOptions.defaultOptions();
    private IVideoView.OnPreparedListener mOnPreparedListener;
    private IVideoView.OnErrorListener mOnErrorListener;
    private IVideoView.OnCompletionListener mOnCompletionListener;
    private IVideoView.OnReceivedOriginalDataListener mOnReceivedOriginalDataListener;
    private volatile boolean isOutputOriginalVideo;
    private volatile boolean isPlaying;
    private Socket mSocket;

    public interface IVideoView {
        interface OnPreparedListener {
            void onPrepared(IjkVideoView iVideoView);
        }

        interface OnErrorListener {
            boolean onError(IjkVideoView iVideoView, int what, int extra);
        }

        interface OnCompletionListener {
            void onCompletion(IjkVideoView iVideoView);
        }

        interface OnReceivedOriginalDataListener {
            void onReceivedOriginalData(IjkVideoView iVideoView, byte[] data, int width, int height, int divAngle, int divMode);
        }
    }

    public IjkVideoView(Context context) {
        super(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRender(int render) {
    }

    public void setAspectRatio(int aspectRatio) {
    }

    public void setOptions(IjkMpOptions options) {
        mOptions = options;
    }

    public void setVideoPath(String path) {
        mPath = path;
    }

    public void setOnPreparedListener(IVideoView.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnErrorListener(IVideoView.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnCompletionListener(IVideoView.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnReceivedOriginalDataListener(IVideoView.OnReceivedOriginalDataListener listener) {
        mOnReceivedOriginalDataListener = listener;
    }

    public void setOutputOriginalVideo(boolean output) {
        isOutputOriginalVideo = output;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public synchronized void start() {
        if (mSocket != null || mPath == null) return;
        final Socket socket = new Socket();
        mSocket = socket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                play(socket);
            }
        }, "IjkVideoView").start();
    }

    private void play(Socket socket) {
        Uri uri = Uri.parse(mPath);
        try {
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), CONNECT_TIMEOUT_MS);
            socket.setSoTimeout((int) (mOptions.getPlayerOption("readtimeout", 5000000L) / 1000));
        } catch (IOException e) {
            end(socket, false);
            return;
        }
        isPlaying = true;
        post(socket, new Runnable() {
            @Override
            public void run() {
                if (mOnPreparedListener != null) mOnPreparedListener.onPrepared(IjkVideoView.this);
            }
        });
        boolean completed = false;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int length = in.readInt();
                int width = in.readUnsignedShort();
                int height = in.readUnsignedShort();
                byte[] jpeg = new byte[length];
                in.readFully(jpeg);
                IVideoView.OnReceivedOriginalDataListener listener = mOnReceivedOriginalDataListener;
                if (isOutputOriginalVideo && listener != null) {
                    listener.onReceivedOriginalData(this, jpeg, width, height, 0, 0);
                }
            }
        } catch (EOFException e) {
            completed = true;
        } catch (IOException | RuntimeException e) {
            completed = false;
        }
        end(socket, completed);
    }

    /**
     * Reports the end of a playback that was not stopped: completion when the device ended the
     * stream, an error otherwise.
     */
    private void end(final Socket socket, final boolean completed) {
        post(socket, new Runnable() {
            @Override
            public void run() {
                isPlaying = false;
                synchronized (IjkVideoView.this) {
                    mSocket = null;
                }
                if (completed) {
                    if (mOnCompletionListener != null) mOnCompletionListener.onCompletion(IjkVideoView.this);
                } else if (mOnErrorListener != null) {
                    mOnErrorListener.onError(IjkVideoView.this, MEDIA_ERROR_IO, 0);
                }
            }
        });
    }

    /**
     * Runs on the main thread while socket is still this player's.
     */
    private void post(final Socket socket, final Runnable runnable) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (socket == mSocket) runnable.run();
            }
        });
    }

    public synchronized void stopPlayback() {
        isPlaying = false;
        isOutputOriginalVideo = false;
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
            mSocket = null;
        }
    }

    public void release(boolean clearTargetState) {
        stopPlayback();
    }

    public void stopBackgroundPlay() {
    }
}
