/*
 * Shows the Wi-Fi tips layout, and its one handler closes the screen.
 */
package com.mitabex.fongool.activity;

import android.os.Bundle;
import android.view.View;

import com.mitabex.fongool.R;
import com.mitabex.fongool.base.BaseActivity;

/**
 * Tips for when the phone does not reach the device over Wi-Fi.
 */
public class WifiErrorActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_error);
    }

    /**
     * The View parameter is the form a layout onClick attribute calls, and the method only
     * finishes the activity.
     */
    public void onWifiErrorBack(View v) {
        finish();
    }
}
