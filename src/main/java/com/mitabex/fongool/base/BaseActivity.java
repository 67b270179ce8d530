/*
 * Gives every screen the context produced by LocalUtil, a toast helper callable from any thread,
 * and a permission flow whose only outcome hook is permissionSuccess. Subclasses call
 * requestPermission and override permissionSuccess; a denial produces no call at all.
 */
package com.mitabex.fongool.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mitabex.fongool.utils.LocalUtil;

/**
 * Base of the app's screens: the stored language, short toasts from any thread, and runtime
 * permissions that end in permissionSuccess.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Each subclass gets its own simple class name as its log tag.
     */
    protected String TAG = getClass().getSimpleName();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocalUtil.attachBaseContext(newBase));
    }

    public void showShortToast(int resId) {
        showShortToast(getString(resId));
    }

    public void showShortToast(final String text) {
        // Posting to the UI thread lets worker threads call this; on the UI thread it still runs
        // through runOnUiThread at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Calls permissionSuccess at once when every permission is held, otherwise once the user has
     * granted them all.
     */
    public void requestPermission(String[] permissions, int requestCode) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // One missing permission is enough to ask for the whole array again under the same
                // request code.
                ActivityCompat.requestPermissions(this, permissions, requestCode);
                return;
            }
        }
        permissionSuccess(requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty results mean the request was interrupted, and a single denial likewise ends
        // without a callback.
        if (grantResults.length == 0) return;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return;
        }
        permissionSuccess(requestCode);
    }

    public void permissionSuccess(int requestCode) {
    }
}
