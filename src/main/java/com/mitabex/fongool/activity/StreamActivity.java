/*
 * Shows the live picture from a device that talks through either StreamClient or SocketClient, and
 * lets the user take photos, record video, mirror, scale, rotate the screen, lock the controls and
 * step the device light. Both clients pass frame bytes to listeners here. The listeners forward
 * them to MjpegThread with the current stream type and shrink setting, and its onFrame callback
 * returns a Bitmap that is posted to the image view. Recording works by starting a VideoModel and
 * then handing it to that thread. Status packets update the battery and light icons and the
 * rotation, and act on the device's photo and record keys, passing most view changes to mHandler,
 * which runs on the main thread. Listeners are attached in onStart and removed in onStop, while
 * the broadcast receiver lives from onCreate to onDestroy.
 */
package com.mitabex.fongool.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.mitabex.fongool.R;
import com.mitabex.fongool.base.BaseActivity;
import com.mitabex.fongool.dialog.BatteryDialog;
import com.mitabex.fongool.interfaces.OnMjpegListener;
import com.mitabex.fongool.interfaces.OnStreamListener;
import com.mitabex.fongool.interfaces.OnVideoListener;
import com.mitabex.fongool.socket.SocketClient;
import com.mitabex.fongool.utils.AppUtils;
import com.mitabex.fongool.utils.BufChangeHex;
import com.mitabex.fongool.utils.Dbug;
import com.mitabex.fongool.utils.MjpegThread;
import com.mitabex.fongool.utils.MyTimer;
import com.mitabex.fongool.utils.PreferencesHelper;
import com.mitabex.fongool.utils.SoundUtils;
import com.mitabex.fongool.utils.StreamClient;
import com.mitabex.fongool.utils.TimeFormater;
import com.mitabex.fongool.utils.VideoModel;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/**
 * Receives decoded frames back from MjpegThread through OnMjpegListener.onFrame.
 */
public class StreamActivity extends BaseActivity implements OnMjpegListener{
    public String TAG = getClass().getSimpleName();

    private RelativeLayout layoutTop;
    private LinearLayout layoutBottom,layoutScale;
    private ImageView btnBack,btnLock,btnLight,btnMirror,ivSquare;
    private ImageView imCircle;
    private ImageView imBattery;
    private ImageView ivTopBg;
    /**
     * Created once in onCreate; its isRecording state blocks the gallery, photos, lock and
     * orientation changes while a recording runs.
     */
    private VideoModel videoModel;
    private Preview preview;
    private PreviewView surfaceView;
    private Executor executor;
    private StreamClient mStreamClient;
    /**
     * Started in onCreate and kept across layout rebuilds, so its mirror state outlives initView
     * and is used to restore the mirror icon.
     */
    private MjpegThread mjpegThread;
    /**
     * Debounces the device photo key: it is non-null for 600 ms after a shot, and photo-key
     * packets that arrive in that window are ignored.
     */
    private Timer takePhotoTimer;
    private LinearLayout layoutConnect,layoutNoConnect;
    private TextView tvTimer;
    /**
     * mHandler reads msg.obj as an Integer for this message, so any sender must put an Integer
     * there.
     */
    private static final int MSG_UPDATE_TIMER = 0xABC3;
    /**
     * Shows layoutNoConnect for 50 ms right after a photo is requested.
     */
    public static final int MSG_UPDATE_TAKE_PHOTO_VIEW = 0xABC4;
    private MyTimer myTimer;
    private ConnectivityManager mConnectivityManager;
    private ImageView mjpegView;
    /**
     * Starts at 30 and is only ever lowered, by startRecording when free space is too small for
     * that many 30 MB recordings.
     */
    private int noCardRecordMax = 30;
    /**
     * Start value handed to a new MyTimer; hideRecordingUI sets it back to 0.
     */
    private int deviceVideoTime=0;
    /**
     * 1 while portrait and 0 while landscape, as set by onScreen; it picks the scale icon variant
     * and is passed to mjpegThread with every frame.
     */
    private int streamType = 1;
    /**
     * Scale state toggled by onEnlarge and onNarrow and passed to mjpegThread.setShrink with every
     * frame.
     */
    private boolean isNarrow;
    /**
     * isHidden mirrors whether hiddenUI has run, isLock is the lock toggle, and isOpenCamera is
     * the front-camera mode toggle, which also blocks onScreen.
     */
    private boolean isHidden,isLock,isOpenCamera;
    private BatteryDialog mBatteryDialog;
    /**
     * Set to true the first time a low-battery reading is seen and never cleared, so later low
     * readings do not start the tip again; higher readings only remove pending reposts of
     * tipRunnable.
     */
    private boolean isBatteryTip;
    /**
     * Last battery bucket drawn, 0 to 4; packets compare against it so setBattery runs only when
     * the bucket changes.
     */
    private int battery = 4;
    /**
     * Last light level the device reported, 1 to 4; onLight picks its command from this value, and
     * the field changes only when the device reports a new level.
     */
    private int light = 4;
    /**
     * 0 means no angle has been taken yet, so the next appendix angle is accepted as it is.
     */
    private float firstAngle = 0f;
    /**
     * Read from preferences in initView; 1 selects the square icon, and mode 0 lets SocketClient
     * packets set the rotation.
     */
    private int displayMode = 0;
    /**
     * Last photo and video key counters accepted from SocketClient packets; onConnect resets both
     * to 0.
     */
    private int numPhoto = 0;
    private int numVideo = 0;

    /**
     * Null until the first initCamera future completes; onSqueezingMode unbinds through it when
     * the mode is switched off.
     */
    private ProcessCameraProvider cameraProvider;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flags keep the screen on and hide the status bar while the picture is shown.
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The view fields must be set before the setZ calls below, which raise the top bar and the
        // scale controls above the video views.
        initView(R.layout.activity_stream);
        layoutTop.setZ(1.0f);
        layoutScale.setZ(1.0f);
        // The main-thread executor makes the CameraX provider listener in initCamera run on the UI
        // thread.
        executor = ContextCompat.getMainExecutor(this);
        videoModel = new VideoModel(this);
        mStreamClient = StreamClient.getInstance();
        // Created after initView, so the first initView call finds mjpegThread null and leaves the
        // mirror icon at the layout default.
        mjpegThread = new MjpegThread(this);
        mjpegThread.setOnMjpegListener(this);
        // The thread is running before onStart attaches the client listeners that feed it frames.
        mjpegThread.start();
        // The filter carries a language-change action and the Wi-Fi state action, but onReceive
        // acts only on the Wi-Fi one.
        mReceiver = new StreamBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("com.mitabex.fonggool_language_change");
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The three-argument registerReceiver with an export flag is used on newer platforms, and
        // the two-argument form otherwise; onDestroy unregisters it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) //API 26
            registerReceiver(mReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        else
            registerReceiver(mReceiver,intentFilter);
    }


    /**
     * Runs from onCreate and again on each orientation change. After setContentView it looks up
     * every view again, so all view fields point at the current layout, and it redraws the
     * display-mode, scale and mirror icons from the state fields, which survive the rebuild.
     */
    private void initView(int layoutId){
        setContentView(layoutId);
        layoutTop = findViewById(R.id.stream_top_layout);
        layoutScale = findViewById(R.id.stream_scale_layout);
        layoutBottom = findViewById(R.id.stream_bottom_layout);
        layoutNoConnect = findViewById(R.id.stream_no_connect_view);
        layoutConnect = findViewById(R.id.stream_connect_view);
        surfaceView = findViewById(R.id.stream_camera_surface_view);
        ivSquare = findViewById(R.id.stream_square_im);
        mjpegView = findViewById(R.id.stream_mjpegview);
        tvTimer = findViewById(R.id.stream_record_timer_tv);
        imCircle = findViewById(R.id.stream_circle_im);
        imBattery = findViewById(R.id.stream_battery_im);
        btnBack = findViewById(R.id.stream_back_btn);
        ivTopBg = findViewById(R.id.stream_top_bg_iv);
        btnLock = findViewById(R.id.stream_lock_btn);
        btnLight = findViewById(R.id.stream_light_btn);
        btnMirror = findViewById(R.id.stream_mirror_btn);
        displayMode = PreferencesHelper.getSharedPreferences(this).getInt("DISPLAY_MODE_KEY",0);
        // 1 = square display mode
        if(displayMode == 1)
            imCircle.setImageResource(R.mipmap.square_icon);
        else
            imCircle.setImageResource(R.mipmap.circle_icon);
        // streamType 0, the landscape value set by onScreen, uses the _vertical scale icons.
        if(streamType == 0) {
            if (isNarrow) {
                layoutScale.setBackgroundResource(R.mipmap.icon_narrow_press_vertical);
            } else {
                layoutScale.setBackgroundResource(R.mipmap.icon_enlarge_press_vertical);
            }
        }else {
            if (isNarrow) {
                layoutScale.setBackgroundResource(R.mipmap.icon_narrow_press);
            } else {
                layoutScale.setBackgroundResource(R.mipmap.icon_enlarge_press);
            }
        }
        if(mjpegThread != null){
            if(mjpegThread.isMirror())
                btnMirror.setImageResource(R.mipmap.icon_rotate_press);
            else
                btnMirror.setImageResource(R.mipmap.icon_rotate);
        }
        // Resetting both levels to 4 makes the next status packet that reports any other level
        // redraw its icon on the new views.
        battery = 4;
        light = 4;
    }

    @Override
    protected void onStart() {
        // Listeners are attached on every start because onStop removes them.
        super.onStart();
        // Raises the window brightness while the stream is shown; onStop passes -1 to
        // AppUtils.changeAppBrightness.
        AppUtils.changeAppBrightness(this,0.8f);
        mStreamClient.setOnStreamListener(mOnStreamListener);
        SocketClient.getInstance().addOnVideoListener(mOnVideoListener);
        // With neither client active there is nothing to show, so the screen closes. The listeners
        // attached above are removed again by onStop.
        if(!SocketClient.getInstance().isActive()&&!StreamClient.getInstance().isActive()){
            finish();
            return;
        }
    }

    /**
     * Posts the icon change to mHandler so listener threads can call it. Buckets 0 to 3 have their
     * own icons, and any other value shows the full icon.
     */
    private void setBattery(int battery){
        Dbug.d(TAG,"setBattery"+battery);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(battery == 0){
                    imBattery.setImageResource(R.mipmap.n5_icon_camera_battery_0);
                }else if(battery == 1){
                    imBattery.setImageResource(R.mipmap.n5_icon_camera_battery_1);
                }else if(battery == 2){
                    imBattery.setImageResource(R.mipmap.n5_icon_camera_battery_2);
                }else if(battery == 3){
                    imBattery.setImageResource(R.mipmap.n5_icon_camera_battery_3);
                }else{
                    imBattery.setImageResource(R.mipmap.n5_icon_camera_battery_4);
                }
            }
        });
    }

    /**
     * Shows the battery dialog and, while isBatteryTip is set, reposts itself every 180000 ms
     * (three minutes). The listeners stop the cycle with removeCallbacks once the battery reads
     * above 25.
     */
    private final Runnable tipRunnable = new Runnable() {
        @Override
        public void run() {
            if (mBatteryDialog == null)
                mBatteryDialog = new BatteryDialog();
            // Avoids stacking a second dialog when a repost arrives while the first is still open.
            // While the screen is stopped its state is saved and no dialog may be shown; the
            // next repost shows it once the screen is back.
            if (!mBatteryDialog.isShowing() && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
                mBatteryDialog.show(getFragmentManager(), "BATTERY_DIALOG");
            if (isBatteryTip)
                mHandler.postDelayed(this,180000);
        }
    };

    /**
     * Posting instead of calling directly runs the first show on the main thread, even when a
     * listener thread asks for it.
     */
    private void showBatteryTip() {
        mHandler.post(tipRunnable);
    }

    /**
     * Toggles mirroring in mjpegThread and sets the tapped view's icon from the thread's resulting
     * state; v must be an ImageView.
     */
    public void onEar(View v){
        if(mjpegThread != null) {
            mjpegThread.setMirror();
            if (mjpegThread.isMirror())
                ((ImageView) v).setImageResource(R.mipmap.icon_rotate_press);
            else
                ((ImageView) v).setImageResource(R.mipmap.icon_rotate);
        }
    }

    /**
     * Browsing is blocked while a recording runs.
     */
    public void onGallery(View v){
        if(videoModel!=null) {
            if(videoModel.isRecording())
                return;
        }
        startActivity(new Intent(this, BrowseFileActivity.class));
    }

    /**
     * Ignored while recording, while the frame view is hidden and while a previous save is still
     * running. v is not used, so the key handlers pass null.
     */
    public void onTakePhoto(View v){
        if(videoModel!=null) {
            if(videoModel.isRecording())
                return;
        }
        if(mjpegView.getVisibility()!=View.VISIBLE) {
            showShortToast(R.string.connect_device_tip);
            return;
        }
        if(mjpegThread.isSavePicture())
            return;
        // The 50 ms overlay is requested before the save starts.
        mHandler.sendEmptyMessage(MSG_UPDATE_TAKE_PHOTO_VIEW);
        // The file goes into the app photo directory under a name from AppUtils.getLocalPhotoName.
        String localFileName = AppUtils.getPhotoPath(this) + File.separator + AppUtils.getLocalPhotoName();
        mjpegThread.savePicture(localFileName);
        SoundUtils.shootSound(this);
    }

    /**
     * Toggles recording. If videoModel were null it would take the stop branch, which then only
     * hides the timer. v is not used, so the SocketClient key path passes null.
     */
    public void onRecordVideo(View v){
        if(mjpegView==null)
            return;
        if(mjpegView.getVisibility()!=View.VISIBLE) {
            showShortToast(R.string.connect_device_tip);
            return;
        }
        // The record sound plays for both start and stop.
        SoundUtils.recordSound(this);
        if (videoModel != null && !videoModel.isRecording()) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    /**
     * Checks the video directory, picks the encoder size, checks free storage and only then starts
     * the recorder and hands it to mjpegThread. Each failed check returns with the recording UI
     * untouched.
     */
    private void startRecording() {
        String dirPath = AppUtils.getVideoPath(this);
        if (TextUtils.isEmpty(dirPath)) {
            Dbug.e(TAG, "Record dir is null");
            return;
        }
        File recordDir = new File(dirPath);
        if (!recordDir.exists()) {
            // mkdir creates only the last directory level, so the parent path must already exist
            // or the recording is refused.
            boolean result = recordDir.mkdir();
            if (!result) {
                Dbug.e(TAG, "mkdir Record dir failed!");
                return;
            }
        }
        Dbug.i(TAG, "initRecordStreamer dirPath = " + dirPath);
        if (videoModel != null) {
            // Create a video encoder
            int width = 0;
            int height = 0;
            // The encoder size follows the decoded MJPEG height: 480 or less gives 720 x 720, and
            // anything taller gives 1280 x 1280.
            int mjpegHeight = mjpegThread.getMjpegHeight();
            if(mjpegHeight<=480){
                width = 720;
                height = 720;
            }else{
                width = 1280;
                height = 1280;
            }
            // init runs before the storage checks below, so it also runs when those checks end up
            // refusing the recording.
            videoModel.init(width, height, 20);//rate
            if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
                //Phone memory internal storage
                long freeBytes = AppUtils.getSdCardFreeBytes();
                // 1024*1024*50 is 52428800 bytes (50 MB), which still fits in an int; at or below
                // that, recording is refused.
                if(freeBytes<=1024*1024*50) {//50M
                    showShortToast(R.string.phone_space_inefficient);
                    return;
                }
                //Limit the maximum recording count to what the free space allows (30M each)
                if(freeBytes<noCardRecordMax*1024L*1024L*30L) {
                    noCardRecordMax = (int) (freeBytes / 5 * 4 / 1024 / 1024 / 30);
                }
                // The timer is started before the recorder.
                showRecordingUI();
                Dbug.e(TAG, "startNoCardRecording startRecording=");
                videoModel.startRecorder();
                // The model is handed to mjpegThread only after the recorder has started.
                mjpegThread.setModel(videoModel);
            }else {
                showShortToast(R.string.not_found_phone_sdcard);
            }
        }
    }

    /**
     * The myTimer null check stops a second call from starting another timer. mHandler shows
     * MSG_UPDATE_TIMER text only while myTimer is set and running.
     */
    private void showRecordingUI(){
        if(myTimer==null) {
            myTimer = new MyTimer(mHandler);
            myTimer.setTimer(deviceVideoTime);
            myTimer.start();
            if(tvTimer.getVisibility() != View.VISIBLE)
                tvTimer.setVisibility(View.VISIBLE);
            tvTimer.setText(getString(R.string.time_default));
        }
    }

    /**
     * Can be called when nothing is recording; it then only hides the timer. onStop calls it, so
     * leaving the screen ends any recording.
     */
    private void stopRecording() {
        if (videoModel != null)
            if (videoModel.isRecording()) {
                videoModel.stopRecorder();
            }
        hideRecordingUI();
    }

    /**
     * Nulling myTimer makes mHandler drop any MSG_UPDATE_TIMER that is still queued, and
     * deviceVideoTime goes back to 0 so the next recording's timer starts from 0.
     */
    private void hideRecordingUI(){
        if (myTimer != null) {
            myTimer.stopTimer();
            deviceVideoTime = 0;
            myTimer = null;
            tvTimer.setVisibility(View.GONE);
        }
    }

    /**
     * Refused while recording or while the front camera mode is on. It flips the requested
     * orientation and keeps streamType in step, and onConfigurationChanged then rebuilds the
     * layout.
     */
    public void onScreen(View v){
        if(videoModel!=null) {
            if (videoModel.isRecording())
                return;
        }
        if(isOpenCamera)
            return;
        if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            streamType = 0;
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            streamType = 1;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            initView(R.layout.activity_stream);
        }else{
            initView(R.layout.activity_stream_land);
        }
    }

    public void onBack(View v){
        finish();
    }

    /**
     * Acts only when the state changes; the icon variant depends on streamType, and the next frame
     * picks up isNarrow through setShrink.
     */
    public void onEnlarge(View v){
        if(isNarrow) {
            if(streamType == 0)
                layoutScale.setBackgroundResource(R.mipmap.icon_enlarge_press_vertical);
            else
                layoutScale.setBackgroundResource(R.mipmap.icon_enlarge_press);
            isNarrow = false;
        }
    }

    public void onNarrow(View v){
        if(!isNarrow) {
            if(streamType == 0)
                layoutScale.setBackgroundResource(R.mipmap.icon_narrow_press_vertical);
            else
                layoutScale.setBackgroundResource(R.mipmap.icon_narrow_press);
            isNarrow = true;
        }
    }

    /**
     * Refused while recording. When locked, hiddenUI hides the other controls but keeps the lock
     * button, because isLock is already true when it checks.
     */
    public void onLock(View v){
        if(videoModel!=null) {
            if(videoModel.isRecording())
                return;
        }
        isLock = !isLock;
        if(isLock) {
            ((ImageView)v).setImageResource(R.mipmap.icon_lock);
            hiddenUI();
        }
        else {
            ((ImageView)v).setImageResource(R.mipmap.icon_unlock);
            showUI();
        }
    }

    /**
     * Maps the current level to a command: level 1 sends {5, 4}, 2 sends {5, 1}, 3 sends {5, 2},
     * and anything else sends {5, 3}. light itself is not changed here; it and the icon follow the
     * next level the device reports.
     */
    public void onLight(View v) {
        // Command that switches the light to the next level
        byte[] command;
        if (light == 1) {
            command = new byte[]{5, 4};
        } else if (light == 2) {
            command = new byte[]{5, 1};
        } else if (light == 3) {
            command = new byte[]{5, 2};
        } else {
            command = new byte[]{5, 3};
        }
        // The command goes through StreamClient when it is active, otherwise through
        // SocketClient.debugSend.
        if(StreamClient.getInstance().isActive()) {
            StreamClient.getInstance().sendCommand(command, 0);
        } else {
            SocketClient.getInstance().debugSend(command);
        }
    }

    /**
     * isHidden is checked on the caller's thread but set inside the UI runnable. The controls
     * become INVISIBLE or GONE, and the top background is also removed.
     */
    private void hiddenUI(){
        if(!isHidden)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isHidden = true;
                    if(!isLock)
                        btnLock.setVisibility(View.GONE);
                    layoutScale.setVisibility(View.INVISIBLE);
                    layoutBottom.setVisibility(View.INVISIBLE);
                    btnBack.setVisibility(View.GONE);
                    imBattery.setVisibility(View.GONE);
                    ivTopBg.setVisibility(View.GONE);
                }
            });
    }

    /**
     * Restores what hiddenUI hid, except the lock button, which stays as it is.
     */
    private void showUI(){
        if(isHidden)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isHidden = false;
                    layoutScale.setVisibility(View.VISIBLE);
                    layoutBottom.setVisibility(View.VISIBLE);
                    btnBack.setVisibility(View.VISIBLE);
                    imBattery.setVisibility(View.VISIBLE);
                    ivTopBg.setVisibility(View.VISIBLE);
                }
            });
    }

    /**
     * Turning the mode on requests the camera permission with code 2, and the preview only starts
     * when permissionSuccess is called back with that code. The icon changes whatever the
     * permission result.
     */
    public void onSqueezingMode(View v){
        isOpenCamera = !isOpenCamera;
        if(isOpenCamera) {
            requestPermission(new String[]{Manifest.permission.CAMERA},2);
            ((ImageView)v).setImageResource(R.mipmap.icon_squeezing_mode_open);
        }else {
            ((ImageView)v).setImageResource(R.mipmap.icon_squeezing_mode_close);
            surfaceView.setVisibility(View.GONE);
            // The hidden preview lets the camera go; turning the mode on binds it again.
            if (cameraProvider != null) cameraProvider.unbindAll();
        }
    }

    /**
     * Only request code 2, the camera request from onSqueezingMode, starts the preview.
     */
    @Override
    public void permissionSuccess(int requestCode) {
        Dbug.d(TAG,"获取权限成功="+requestCode);
        if(requestCode==2){
            initCamera();
        }
    }


    /**
     * Shows the preview view, then waits for the CameraX provider on the main executor and binds
     * the front lens to this activity's lifecycle, so CameraX starts and stops the camera with it.
     */
    private void initCamera() {
        surfaceView.setVisibility(View.VISIBLE);
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();
                CameraSelector cameraSelector = new CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_FRONT).build();
                preview = new Preview.Builder().build();
                // Unbinding first leaves only this preview bound, even after the mode has been
                // toggled several times.
                cameraProvider.unbindAll();
                cameraProvider.bindToLifecycle(this, cameraSelector, preview);
                // The surface is attached after binding, so frames go to the current preview view.
                preview.setSurfaceProvider(surfaceView.getSurfaceProvider());
            } catch (ExecutionException e) {
                // A failed provider lookup is rethrown unchecked on the main thread.
                throw new RuntimeException(e);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }, executor);
    }

    /**
     * Created while the activity is constructed on the main thread, so it runs on the main looper.
     * Posts from listener and decoder threads therefore touch views safely there. onDestroy clears
     * everything still queued.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    case MSG_UPDATE_TIMER:
                        if (myTimer != null) {
                            if (myTimer.isTimerRunning()) {
                                // The Integer in msg.obj is formatted by TimeFormater, and empty
                                // text leaves the last shown value.
                                String timerText = TimeFormater.showRecordingTimeFormat((Integer) msg.obj);
                                if (!TextUtils.isEmpty(timerText)) {
                                    tvTimer.setText(timerText);
                                }
                            }
                        }
                        break;
                    case MSG_UPDATE_TAKE_PHOTO_VIEW:
                        layoutNoConnect.setVisibility(View.VISIBLE);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                layoutNoConnect.setVisibility(View.GONE);
                            }
                        },50);
                        break;
                }
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    @Override
    public void onFrame(final Bitmap bitmap) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mjpegView.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * Handles StreamClient packets. In onReceiver, data[1] is the battery level, data[2] the light
     * level and data[3] the key flag.
     */
    OnStreamListener mOnStreamListener = new OnStreamListener() {

        @Override
        public void onReceiver(byte data[]) {
            byte batteryLevel = data[1];
            byte lightLevel = data[2];
            // Buckets: 1 to 25 gives bucket 1, except exactly 2, which gives bucket 0 and starts
            // the tip; 5 also starts the tip. 26 to 50 gives 2, 51 to 75 gives 3, and above 75
            // gives 4. byte is signed, so 0 and raw values above 127 (read as negative) match no
            // branch and leave the icon as it is.
            if (batteryLevel <= 25 && batteryLevel > 0) {
                if (batteryLevel == 2) {
                    if (battery != 0) {
                        battery = 0;
                        setBattery(battery);
                    }
                    if (!isBatteryTip) {
                        isBatteryTip = true;
                        showBatteryTip();
                    }
                } else {
                    if (batteryLevel == 5) {
                        if (!isBatteryTip) {
                            isBatteryTip = true;
                            showBatteryTip();
                        }
                    }
                    if (battery != 1) {
                        battery = 1;
                        setBattery(battery);
                    }
                }
            } else if (batteryLevel <= 50 && batteryLevel>25){
                if (battery != 2) {
                    battery = 2;
                    setBattery(battery);
                }
                // Stops further reposts of the tip; the dialog already shown is not closed here.
                if (isBatteryTip)
                    mHandler.removeCallbacks(tipRunnable);
            } else if (batteryLevel <= 75 && batteryLevel>50){
                if (battery != 3) {
                    battery = 3;
                    setBattery(battery);
                }
                if (isBatteryTip)
                    mHandler.removeCallbacks(tipRunnable);
            } else if (batteryLevel > 75){
                if (battery != 4) {
                    battery = 4;
                    setBattery(battery);
                }
                if (isBatteryTip)
                    mHandler.removeCallbacks(tipRunnable);
            }
            // Only levels 1 to 4 change anything. light is updated right away on this thread,
            // while the icon change is posted.
            if (lightLevel == 1) {
                if (light != 1) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            btnLight.setImageResource(R.mipmap.icon_light_off);
                        }
                    });
                    light = 1;
                }
            } else if (lightLevel == 2) {
                if (light != 2) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            btnLight.setImageResource(R.mipmap.icon_light_1);
                        }
                    });
                    light = 2;
                }
            } else if (lightLevel == 3) {
                if (light != 3) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            btnLight.setImageResource(R.mipmap.icon_light_2);
                        }
                    });
                    light = 3;
                }
            } else if (lightLevel == 4) {
                if (light != 4) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            btnLight.setImageResource(R.mipmap.icon_light_3);
                        }
                    });
                    light = 4;
                }
            }
            byte flag = data[3];
            // 77 = photo key pressed on the device, 88 = record key pressed
            if (flag == 77) {
                // onTakePhoto is called directly here, and the timer then lets the key trigger
                // another photo only after 600 ms.
                if (takePhotoTimer == null) {
                    onTakePhoto(null);
                    takePhotoTimer = new Timer();
                    takePhotoTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The task cancels its own Timer and clears the field, so the next
                            // photo-key packet is acted on.
                            takePhotoTimer.cancel();
                            takePhotoTimer = null;
                        }
                    }, 600);
                }
            }else if (flag == 88) {
                // The sound plays here because startRecording and stopRecording do not play one
                // themselves.
                SoundUtils.recordSound(StreamActivity.this);
                // Recording is toggled on the main thread because both branches change views.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (videoModel != null) {
                            if (!videoModel.isRecording()) {
                                startRecording();
                            } else {
                                stopRecording();
                            }
                        } else {
                            stopRecording();
                        }
                    }
                });
            }
        }

        @Override
        public void onVideo(final byte data[], int width, int height, byte[] appendix) {
            if(layoutConnect.getVisibility() != View.VISIBLE) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        layoutConnect.setVisibility(View.VISIBLE);
                        layoutNoConnect.setVisibility(View.GONE);
                        mjpegThread.setDisplayMode(displayMode);
                    }
                });
            }
            // The angle from the appendix is smoothed: 0 means unset, and after that it changes
            // only when the new value differs by more than 1. Example: with 30.0 stored, 30.6
            // keeps 30.0, while 31.5 replaces it.
            if (appendix != null && appendix.length > 0) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        float angle = BufChangeHex.getAngle(BufChangeHex.bytesToHex(appendix));
                        if (firstAngle == 0)
                            firstAngle = angle;
                        else {
                            if (Math.abs(angle-firstAngle)>1f) {
                                firstAngle = angle;
                            }
                        }
                        if (mjpegThread != null) {
                            mjpegThread.setRotate(firstAngle);
                        }
                    }
                });
            }
            // The stream type and shrink state are sent before every frame, so orientation and
            // scale toggles apply from the next frame.
            if (mjpegView != null) {
                mjpegThread.setStreamType(StreamActivity.this.streamType);
                mjpegThread.setShrink(isNarrow);
                mjpegThread.drawBitmap(data);
            }
        }
    };

    /**
     * Handles SocketClient connection events, status packets and frames.
     */
    private OnVideoListener mOnVideoListener = new OnVideoListener() {

        @Override
        public void onConnect() {
            numPhoto = 0;
            numVideo = 0;
        }

        @Override
        public void onReceiver(byte[] buf) {
            // Packets shorter than 4 bytes are dropped: the angle, battery and light are buf[0] to
            // buf[3]. The key, counter and rotate fields further down are read only when the
            // packet has at least 8 bytes.
            if (buf.length < 4)
                return;
            // buf[1] is signed, so 256 is added when it is negative or when buf[0] is 1. Example:
            // raw 0xC8 reads as -56 and becomes 200, while buf[0] = 1 with buf[1] = 20 gives 276.
            int angle = buf[1];
            if (buf[0] == 1 || angle < 0)
                angle = angle + 256;
            // Rotation from these packets applies only in display mode 0.
            if (displayMode == 0 && mjpegThread != null) {
                mjpegThread.setRotate(angle);
            }
            // Same battery buckets and tip rules as the StreamClient listener, here read from
            // buf[2].
            byte batteryLevel = buf[2];
            if (batteryLevel <= 25 && batteryLevel > 0) {
                if (batteryLevel == 2) {
                    if (battery != 0) {
                        battery = 0;
                        setBattery(battery);
                    }
                    if (!isBatteryTip) {
                        isBatteryTip = true;
                        showBatteryTip();
                    }
                } else {
                    if (batteryLevel == 5) {
                        if (!isBatteryTip) {
                            isBatteryTip = true;
                            showBatteryTip();
                        }
                    }
                    if (battery != 1) {
                        battery = 1;
                        setBattery(battery);
                    }
                }
            } else if (batteryLevel <= 50 && batteryLevel>25){
                if (battery != 2) {
                    battery = 2;
                    setBattery(battery);
                }
                if (isBatteryTip)
                    mHandler.removeCallbacks(tipRunnable);
            } else if (batteryLevel <= 75 && batteryLevel>50){
                if (battery != 3) {
                    battery = 3;
                    setBattery(battery);
                }
                if (isBatteryTip)
                    mHandler.removeCallbacks(tipRunnable);
            } else if (batteryLevel > 75){
                if (battery != 4) {
                    battery = 4;
                    setBattery(battery);
                }
                if (isBatteryTip)
                    mHandler.removeCallbacks(tipRunnable);
            }
            // Same light handling as the StreamClient listener, here read from buf[3].
            int lightLevel = buf[3];
            if (lightLevel == 1) {
                if (light != 1) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            btnLight.setImageResource(R.mipmap.icon_light_off);
                        }
                    });
                    light = 1;
                }
            } else if (lightLevel == 2) {
                if (light != 2) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            btnLight.setImageResource(R.mipmap.icon_light_1);
                        }
                    });
                    light = 2;
                }
            } else if (lightLevel == 3) {
                if (light != 3) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            btnLight.setImageResource(R.mipmap.icon_light_2);
                        }
                    });
                    light = 3;
                }
            } else if (lightLevel == 4) {
                if (light != 4) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            btnLight.setImageResource(R.mipmap.icon_light_3);
                        }
                    });
                    light = 4;
                }
            }
            if (buf.length >= 8) {
                byte flag = buf[4];
                // 77 = photo key pressed on the device, 88 = record key pressed
                if (flag == 77) {
                    // The photo counter in buf[5] is accepted only when it rises, or when the last
                    // one was 255 and the new one is smaller. Example: 5 then 6 takes a photo, a
                    // repeated 6 is ignored, and 255 then 0 takes one again.
                    int num = Integer.parseInt(BufChangeHex.byteToHex(buf[5]), 16);
                    if (num > numPhoto || (numPhoto == 255 && num < numPhoto)) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (takePhotoTimer == null) {
                                    onTakePhoto(null);
                                    takePhotoTimer = new Timer();
                                    takePhotoTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            takePhotoTimer.cancel();
                                            takePhotoTimer = null;
                                        }
                                    }, 600);
                                }
                            }
                        });
                        // The counter is stored and {2, 1} is sent back on this thread, before the
                        // posted photo runs.
                        numPhoto = num;
                        SocketClient.getInstance().debugSend(new byte[]{2, 1});
                    }
                } else if (flag == 88) {
                    // Same counter rule for the record key in buf[6]; an accepted count toggles
                    // recording and sends {2, 2} back.
                    int num = Integer.parseInt(BufChangeHex.byteToHex(buf[6]), 16);
                    if (num > numVideo || (numVideo == 255 && num < numVideo)) {
                        // onRecordVideo plays the record sound itself.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onRecordVideo(null);
                            }
                        });
                        numVideo = num;
                        SocketClient.getInstance().debugSend(new byte[]{2, 2});
                    }
                }
                // A 1 in buf[7] calls the boolean setRotate overload on mjpegThread.
                if (buf[7] == 1) {
                    if (mjpegThread != null) {
                        mjpegThread.setRotate(true);
                    }
                }
            }
            Dbug.i(TAG, "Udp Recv : data = " + Arrays.toString(buf) + ",degree = " + angle + ",battery = " + batteryLevel);
        }

        @Override
        public void onVideo(final byte data[]) {
            if(layoutConnect.getVisibility() != View.VISIBLE) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        layoutConnect.setVisibility(View.VISIBLE);
                        layoutNoConnect.setVisibility(View.GONE);
                        mjpegThread.setDisplayMode(displayMode);
                    }
                });
            }
            if (imCircle.getVisibility() == View.VISIBLE) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        imCircle.setVisibility(View.GONE);
                    }
                });
            }
            if (mjpegView != null) {
                mjpegThread.setStreamType(StreamActivity.this.streamType);
                mjpegThread.setShrink(isNarrow);
                mjpegThread.drawBitmap(data);
            }
        }

        @Override
        public void onDisconnect() {
            // Either client can feed the stream, so the screen closes only when StreamClient is
            // not active either.
            if (!StreamClient.getInstance().isActive()) {
                finish();
            }
        }

    };

    @Override
    protected void onStop() {
        // Recording is stopped and the listeners detached on every stop, so no frames or key
        // packets reach this screen while it is not visible; onStart attaches them again.
        super.onStop();
        stopRecording();
        mStreamClient.removeOnStreamListener(mOnStreamListener);
        SocketClient.getInstance().removeOnVideoListener(mOnVideoListener);
        AppUtils.changeAppBrightness(this,-1);
    }

    @Override
    protected void onDestroy() {
        // Removing all callbacks and messages also ends the tipRunnable reposts and the pending 50
        // ms overlay hide. The receiver registered in onCreate is released here.
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(mReceiver);
    }

    private StreamBroadcastReceiver mReceiver;

    /**
     * Closes the screen when Wi-Fi reports DISCONNECTED while StreamClient is active; other
     * actions fall through the switch unhandled.
     */
    private class StreamBroadcastReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null){
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    // When the broadcast carries no NetworkInfo, the active network from a cached
                    // ConnectivityManager is used instead; if both are null, nothing happens.
                    NetworkInfo mNetworkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (mNetworkInfo == null) {
                        if (mConnectivityManager == null) {
                            mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        }
                        if (mConnectivityManager != null) {
                            mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                        }
                    }
                    if (mNetworkInfo != null){
                        if (mNetworkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                            // wifi is disconnected to exit streamActivity
                            if (StreamClient.getInstance().isActive()) {
                                finish();
                            }
                        }
                    }
                    break;
            }
        }
    }
}
