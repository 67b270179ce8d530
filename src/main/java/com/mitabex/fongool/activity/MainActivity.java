/*
 * Home screen that connects to a Wi-Fi device, shows the name it reports and opens StreamActivity
 * once a stream or socket link is live. onCreate starts the StreamClient server and the
 * SocketClient; onResume attaches the two listeners and onStop detaches them, so replies only
 * change this screen while it is visible. Listener callbacks arrive off the main thread and post
 * every view change through mHandler. The flags isShowWifiId, isConnecting, isGotoConnect and
 * connectStatus are shared between taps, delayed runnables, listeners and the broadcast receiver.
 * A network request binds the process to a Wi-Fi network that need not offer internet.
 */
package com.mitabex.fongool.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.bumptech.glide.Glide;
import com.mitabex.fongool.R;
import com.mitabex.fongool.base.BaseActivity;
import com.mitabex.fongool.base.MainApplication;
import com.mitabex.fongool.dialog.ConnectDialog;
import com.mitabex.fongool.dialog.DeclareDialog;
import com.mitabex.fongool.dialog.SettingsDialog;
import com.mitabex.fongool.dialog.VersionDialog;
import com.mitabex.fongool.interfaces.OnStreamListener;
import com.mitabex.fongool.interfaces.OnVideoListener;
import com.mitabex.fongool.socket.SocketClient;
import com.mitabex.fongool.utils.BufChangeHex;
import com.mitabex.fongool.utils.Dbug;
import com.mitabex.fongool.utils.PreferencesHelper;
import com.mitabex.fongool.utils.StreamClient;

import tv.danmaku.ijk.media.widget.IjkVideoView;

public class MainActivity extends BaseActivity {

    private IjkVideoView mVideoView;
    private TextView tvWifiName;
    private ImageView imBackground, btnStart, gifStart;
    private RelativeLayout layoutInitialization, layoutConnectTip;
    private TextView tvConnectTip;

    /**
     * True once the reported name has been shown for the current link; onResume and disConnect
     * clear it so the next 24-byte reply updates the name again.
     */
    private boolean isShowWifiId;
    /**
     * True while the initialization and connect-tip sequence from onStart runs; taps on onWifi and
     * onStart are ignored meanwhile.
     */
    private boolean isConnecting;
    /**
     * Set when the connect dialog sends the user to Wi-Fi settings; onResume clears it 2.5 s after
     * coming back, and until then onWifi ignores taps.
     */
    private boolean isGotoConnect;

    /**
     * Built on the main thread with the activity, so every runnable posted here touches views on
     * that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Takes the values 0, 1 and 2: onStart moves 0 to 1, a dialog click in state 1 moves it to 2,
     * and a later dialog click in state 2 sets it back to 0.
     */
    private int connectStatus = 0;
    private ConnectDialog mConnectDialog;
    private VersionDialog mVersionDialog;
    private SettingsDialog mSettingsDialog;

    private MainBroadcastReceiver mReceiver;
    private ConnectivityManager mConnectivityManager;
    /** The request that still waits for a Wi-Fi network; null once one came. */
    private ConnectivityManager.NetworkCallback mNetworkCallback;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int flag = getIntent().getFlags();
        // When the launch only brought an existing task to the front, this new instance closes
        // before any view, client or receiver is set up.
        if ((flag & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mVideoView = findViewById(R.id.main_video_view);
        tvWifiName = findViewById(R.id.main_wifi_name_tv);
        imBackground = findViewById(R.id.main_home_background_im);
        btnStart = findViewById(R.id.main_home_start_btn);
        gifStart = findViewById(R.id.main_home_gif_btn);
        layoutInitialization = findViewById(R.id.main_home_initialization_layout);
        layoutConnectTip = findViewById(R.id.main_home_connet_tip_layout);
        tvConnectTip = findViewById(R.id.main_home_connet_tip_tv);

        // Both clients are started here, before the listeners are attached in onResume.
        StreamClient.getInstance().startServer();

        SocketClient.getInstance().initVideoView(mVideoView);
        SocketClient.getInstance().start();

        registerBroadCastReceiver();

        // Shown last, over the finished layout.
        privatePolicyWindows();

    }

    //隐私政策弹窗
    private void privatePolicyWindows() {
        // The policy dialog is skipped entirely when isGoogle is true.
        if (MainApplication.getInstance().isGoogle()) {
            return;
        }

        SharedPreferences mShaPre = PreferencesHelper.getSharedPreferences(this);
        // The flag defaults to false, so the dialog appears until that key holds true.
        boolean isAgree = mShaPre.getBoolean("declare_agree_share_key", false);
        if (!isAgree) {
            DeclareDialog mDeclareDialog = new DeclareDialog();
            mDeclareDialog.show(getFragmentManager(), "dialog_declare");
        }
    }

    //注册广播
    private void registerBroadCastReceiver() {
        mReceiver = new MainBroadcastReceiver();
        IntentFilter filter = new IntentFilter("com.mitabex.fonggool_language_change");
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The three-argument registerReceiver exists from Android O on; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(mReceiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        StreamClient.getInstance().setOnStreamListener(mOnStreamListener);
        SocketClient.getInstance().addOnVideoListener(mOnVideoListener);

        // Cleared so the next 24-byte reply on either listener is treated as new and updates the
        // name and images.
        isShowWifiId = false;

        // An empty payload goes out on each client that is already active; the replies it may
        // bring are handled by onReceiver below.
        if (SocketClient.getInstance().isActive()) {
            SocketClient.getInstance().debugSend(new byte[]{});
        }

        if (StreamClient.getInstance().isActive()) {
            StreamClient.getInstance().sendCommand(new byte[]{}, 0);
        }

        if (isGotoConnect) {
            // Keeps onWifi ignoring taps for 2.5 s after coming back from the Wi-Fi settings page.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isGotoConnect = false;
                }
            }, 2500);
        }

        bindNetwork();
    }


    /*绑定系统默认网络*/
    private void bindNetwork() {
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each resume and each connected broadcast comes here; one request waits at a time.
        if (mNetworkCallback != null) return;
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Dropping the internet capability lets a Wi-Fi network without internet access satisfy
        // the request.
        builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        NetworkRequest request = builder.build();
        // On the first matching network the callback unregisters itself, clears mNetworkCallback
        // so a later bindNetwork can ask again, and routes the whole process's sockets over that
        // network.
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                if (mConnectivityManager != null) {
                    mConnectivityManager.unregisterNetworkCallback(this);
                    mNetworkCallback = null;
                    // bindProcessToNetwork exists from Android M on; older versions use the static
                    // setProcessDefaultNetwork.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mConnectivityManager.bindProcessToNetwork(network);
                    } else {
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                }
            }
        };
        if (mConnectivityManager != null) {
            mNetworkCallback = networkCallback;
            mConnectivityManager.registerNetworkCallback(request, networkCallback);
        }
    }


    //已连接/未连接
    public void onWifi(View view) {
        // A visible animation means a connect attempt from onStart is still pending.
        if (gifStart.getVisibility() == View.VISIBLE) return;
        if (isConnecting || isGotoConnect) return;

        // With neither client active the connect dialog opens; otherwise a toast tells the user a
        // device is already connected.
        if (!StreamClient.getInstance().isActive() && !SocketClient.getInstance().isActive()) {
            showConnectTip();
        } else {
            showShortToast(getString(R.string.connected_device_tip));
        }
    }

    //连接按钮
    public void onStart(View view) {
        // A visible animation or a running isConnecting sequence means the previous press is still
        // pending.
        if (gifStart.getVisibility() == View.VISIBLE) return;
        if (isConnecting) return;

        // With either client active the stream screen opens at once. Otherwise, if SocketClient
        // reports isConnect, the first press (connectStatus 0) runs the initialization sequence
        // and later presses run the animation; if not, the connect dialog opens.
        if (!StreamClient.getInstance().isActive() && !SocketClient.getInstance().isActive()) {
            if (SocketClient.getInstance().isConnect()) {
                if (connectStatus == 0) {
                    connectStatus = 1;
                    // Sequence: initialization layout for 2.5 s, then the connect tip for 2 s,
                    // then isConnecting is cleared, about 4.5 s in all.
                    if (layoutInitialization.getVisibility() != View.VISIBLE) {
                        layoutInitialization.setVisibility(View.VISIBLE);
                        isConnecting = true;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                layoutInitialization.setVisibility(View.GONE);
                                layoutConnectTip.setVisibility(View.VISIBLE);
                                tvConnectTip.setText(getString(R.string.please_connect_device_text));
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        isConnecting = false;
                                        layoutConnectTip.setVisibility(View.GONE);
                                    }
                                }, 2000);
                            }
                        }, 2500);
                    }
                } else {
                    // The animation is loaded with the memory cache skipped and stays up for 2.5
                    // s, unless a reply or frame hides it first.
                    gifStart.setVisibility(View.VISIBLE);
                    Glide.with(this)
                            .asGif()
                            .load(R.drawable.connect_load)
                            .skipMemoryCache(true)
                            .into(gifStart);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A device that connected meanwhile has already hidden the animation
                            // and opened the stream screen.
                            if (gifStart.getVisibility() != View.VISIBLE) return;
                            // After the 2.5 s, an active client opens the stream screen; otherwise
                            // the connect dialog opens.
                            if (StreamClient.getInstance().isActive() || SocketClient.getInstance().isActive()) {
                                Intent intent = new Intent(MainActivity.this, StreamActivity.class);
                                startActivity(intent);
                            } else showConnectTip();
                            gifStart.setVisibility(View.GONE);
                        }
                    }, 2500);
                }
            } else {
                showConnectTip();
            }
        } else {
            startActivity(new Intent(this, StreamActivity.class));
        }
        // Runs after every press, whichever branch was taken.
        SocketClient.getInstance().setConnect(true);

    }

    private void showConnectTip() {
        // The dialog and its listener are created on first use and reused until a click or a
        // connect event sets mConnectDialog back to null.
        if (mConnectDialog == null) {
            mConnectDialog = new ConnectDialog();
            mConnectDialog.setOnConnectListener(new ConnectDialog.OnConnectListener() {
                @Override
                public void onClick() {
                    // In state 1 (after the first onStart press) a click moves to state 2 and ends
                    // the isConnecting sequence early; any other click sets isGotoConnect and
                    // turns state 2 back to 0. Both paths open the Wi-Fi settings page.
                    if (connectStatus == 1) {
                        mConnectDialog.dismiss();
                        mConnectDialog = null;
                        isConnecting = false;
                        connectStatus = 2;
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    } else {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        mConnectDialog.dismiss();
                        mConnectDialog = null;
                        isGotoConnect = true;
                        if (connectStatus == 2) {
                            connectStatus = 0;
                        }
                    }
                }
            });
        }
        // The connect animation's delayed check comes here too; once the screen is left its state
        // is saved, and no dialog may be shown.
        if (!mConnectDialog.isShowing() && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            mConnectDialog.show(getFragmentManager(), "version_dialog");
        }
    }

    //版本信息
    public void onVersion(View view) {
        // Created once and reused; a second tap while the dialog is showing does nothing.
        if (mVersionDialog == null) {
            mVersionDialog = new VersionDialog();
        }
        if (!mVersionDialog.isShowing()) {
            mVersionDialog.show(getFragmentManager(), "version_dialog");
        }
    }

    //帮助
    public void onHelp(View view) {
        // Help opens InstructionActivity.
        startActivity(new Intent(this, InstructionActivity.class));
    }

    //浏览文件
    public void onMedia(View view) {
        // The file browser is a separate screen.
        startActivity(new Intent(this, BrowseFileActivity.class));
    }

    //异常处理
    public void onError(View view) {
        // WifiErrorActivity is opened with no extras.
        startActivity(new Intent(this, WifiErrorActivity.class));
    }

    //切换语言
    public void onLanguage(View view) {
        // Created once and reused; a tap while it is showing is ignored.
        if (mSettingsDialog == null) {
            mSettingsDialog = new SettingsDialog();
        }
        if (!mSettingsDialog.isShowing()) {
            mSettingsDialog.show(getFragmentManager(), "settings_dialog");
        }
    }

    private OnStreamListener mOnStreamListener = new OnStreamListener() {
        @Override
        public void onVideo(byte[] frame, int width, int height, byte[] appendix) {
            // Only the first frame after the client turns inactive gets here, because isActive is
            // set true at once; the posted runnable therefore runs once per activation.
            if (!StreamClient.getInstance().isActive()) {
                StreamClient.getInstance().setIsActive(true);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The connect dialog is dropped once the stream is live; mConnectDialog
                        // becomes null so the next showConnectTip builds a new one.
                        if (mConnectDialog != null) {
                            if (mConnectDialog.isShowing()) {
                                mConnectDialog.dismiss();
                                mConnectDialog = null;
                            }
                        }

                        // Frames come on the stream client's thread; views change on this one.
                        if (gifStart.getVisibility() == View.VISIBLE) {
                            gifStart.setVisibility(View.GONE);
                            startActivity(new Intent(MainActivity.this, StreamActivity.class));
                        }

                        // Ends a running initialization sequence early and opens the stream
                        // screen.
                        if (isConnecting) {
                            if (layoutConnectTip.getVisibility() == View.VISIBLE) {
                                layoutConnectTip.setVisibility(View.GONE);
                            }

                            if (layoutInitialization.getVisibility() == View.VISIBLE) {
                                layoutInitialization.setVisibility(View.GONE);
                            }
                            isConnecting = false;
                            startActivity(new Intent(MainActivity.this, StreamActivity.class));
                        }
                    }
                });

            }

            // Every frame sends an empty command while the name has not yet been shown.
            if (!isShowWifiId) {
                StreamClient.getInstance().sendCommand(new byte[]{}, 0);
            }

        }

        @Override
        public void onReceiver(byte[] buf) {
            // Only 24-byte buffers count, and only until the posted runnable sets isShowWifiId;
            // buffers that arrive before it runs are handled again.
            if (!isShowWifiId && buf.length == 24) {
                StreamClient.getInstance().sendCommand(new byte[]{8, 2}, 0);
                String str = BufChangeHex.bytesToHex(buf);
                final StringBuilder sb = new StringBuilder();
                // The hex text is read two characters at a time and each pair becomes one char,
                // stopping at the first "00"; for example, a text starting "414200" gives "AB".
                for (int i = 0; i < str.length() / 2; i++) {
                    String s;
                    if (i + 2 == str.length()) {
                        s = str.substring(i * 2);
                    } else {
                        s = str.substring(2 * i, 2 * i + 2);
                    }
                    if (s.equals("00")) {
                        break;
                    } else {
                        sb.append((char) Integer.parseInt(s, 16));
                    }
                }
                if (TextUtils.isEmpty(str)) return;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the decoded name and switches both images to their connected
                        // versions; a pending animation or initialization sequence ends and opens
                        // the stream screen.
                        tvWifiName.setText(sb.toString());
                        imBackground.setImageResource(R.mipmap.icon_home_connect);
                        btnStart.setImageResource(R.mipmap.icon_home_start_connect);
                        if (gifStart.getVisibility() == View.VISIBLE) {
                            gifStart.setVisibility(View.GONE);
                            startActivity(new Intent(MainActivity.this, StreamActivity.class));
                        }
                        if (isConnecting) {
                            if (layoutConnectTip.getVisibility() == View.VISIBLE) {
                                layoutConnectTip.setVisibility(View.GONE);
                            }
                            if (layoutInitialization.getVisibility() == View.VISIBLE) {
                                layoutInitialization.setVisibility(View.GONE);
                            }
                            isConnecting = false;
                            startActivity(new Intent(MainActivity.this, StreamActivity.class));
                        }
                        isShowWifiId = true;
                    }
                });
            }

        }
    };

    private boolean isConnected() {
        if (mConnectivityManager == null)
            mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Clears isShowWifiId on the calling thread and resets the name text and both images on the
     * main thread.
     */
    private void disConnect() {
        isShowWifiId = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                tvWifiName.setText(getString(R.string.main_wifi_name));
                imBackground.setImageResource(R.mipmap.icon_home_no_connect);
                btnStart.setImageResource(R.mipmap.icon_home_start_no_connect);
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private final OnVideoListener mOnVideoListener = new OnVideoListener() {
        @Override
        public void onVideo(byte[] buffer) {
        }

        @Override
        public void onReceiver(byte[] buf) {
            // Unlike the stream listener, this one sets isShowWifiId at once on the callback
            // thread, so a second 24-byte buffer is ignored even before the views change.
            if (!isShowWifiId && buf.length == 24) {
                isShowWifiId = true;
                // Sends an empty payload back on the socket after the first name reply.
                SocketClient.getInstance().debugSend(new byte[]{});
                String str = BufChangeHex.bytesToHex(buf);
                final StringBuilder sb = new StringBuilder();
                // Same decoding as the stream listener: pairs of hex characters become chars until
                // the first "00".
                for (int i = 0; i < str.length() / 2; i++) {
                    String s;
                    if (i + 2 == str.length()) {
                        s = str.substring(i * 2);
                    } else {
                        s = str.substring(2 * i, 2 * i + 2);
                    }
                    if (s.equals("00")) {
                        break;
                    } else {
                        sb.append((char) Integer.parseInt(s, 16));
                    }
                }
                if (TextUtils.isEmpty(str)) return;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Same view update as the stream listener's reply path, but isShowWifiId
                        // was already set above.
                        tvWifiName.setText(sb.toString());
                        imBackground.setImageResource(R.mipmap.icon_home_connect);
                        btnStart.setImageResource(R.mipmap.icon_home_start_connect);
                        if (gifStart.getVisibility() == View.VISIBLE) {
                            gifStart.setVisibility(View.GONE);
                            startActivity(new Intent(MainActivity.this, StreamActivity.class));
                        }
                        if (isConnecting) {
                            if (layoutConnectTip.getVisibility() == View.VISIBLE) {
                                layoutConnectTip.setVisibility(View.GONE);
                            }
                            if (layoutInitialization.getVisibility() == View.VISIBLE) {
                                layoutInitialization.setVisibility(View.GONE);
                            }
                            isConnecting = false;
                            startActivity(new Intent(MainActivity.this, StreamActivity.class));
                        }
                    }
                });
            }
        }

        @Override
        public void onDisconnect() {
            // While the stream client is active, a socket drop leaves the connected name and
            // images in place.
            if (!StreamClient.getInstance().isActive()) disConnect();
        }

        @Override
        public void onConnect() {
            // Sends an empty payload as soon as the socket connects, then drops any open connect
            // dialog on the main thread.
            SocketClient.getInstance().debugSend(new byte[]{});
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mConnectDialog != null) {
                        if (mConnectDialog.isShowing()) {
                            mConnectDialog.dismiss();
                            mConnectDialog = null;
                        }
                    }
                }
            });
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // Mirrors the listener setup in onResume, so a hidden screen gets no callbacks and
        // isShowWifiId is reset when they resume.
        StreamClient.getInstance().removeOnStreamListener(mOnStreamListener);
        SocketClient.getInstance().removeOnVideoListener(mOnVideoListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        // Only a request still waiting for a network needs unregistering; onAvailable has already
        // removed one that matched.
        if (mNetworkCallback != null) {
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
        }
    }

    private class MainBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) return;
            switch (action) {
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    // When the broadcast carries no network info, the active network's info is
                    // used instead.
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (info == null) {
                        if (mConnectivityManager == null) {
                            mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        }
                        if (mConnectivityManager != null) {
                            info = mConnectivityManager.getActiveNetworkInfo();
                        }
                    }

                    if (info != null) {
                        NetworkInfo.State state = info.getState();
                        // A disconnect marks the stream inactive and resets the name and images; a
                        // connect asks for a Wi-Fi binding, which bindNetwork skips if a request
                        // is already waiting.
                        if (state == NetworkInfo.State.DISCONNECTED) {
                            Dbug.d(TAG, "NetworkInfo DISCONNECTED");
                            StreamClient.getInstance().setIsActive(false);
                            disConnect();
                        } else if (state == NetworkInfo.State.CONNECTED) {
                            Dbug.d(TAG, "NetworkInfo CONNECTED");
                            bindNetwork();
                        }
                    }
                    break;
                case "com.mitabex.fonggool_language_change":
                    // The language flag is set on the socket client only when it is active; the
                    // client is stopped either way.
                    if (SocketClient.getInstance().isActive()) {
                        SocketClient.getInstance().setChangeLanguage(true);
                    }
                    SocketClient.getInstance().stop();
                    Intent restartIntent = new Intent(MainActivity.this, MainActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes this task's activities and starts
                    // a fresh MainActivity, which runs onCreate again and restarts both clients.
                    restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(restartIntent);

                    // The stream is marked inactive so the new instance treats its first frame as
                    // a new activation.
                    if (StreamClient.getInstance().isActive()) {
                        StreamClient.getInstance().setIsActive(false);
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
