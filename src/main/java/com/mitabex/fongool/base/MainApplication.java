/*
 * Keeps the running Application in a static field for code without a context, and reports whether
 * the app came from Google Play.
 */
package com.mitabex.fongool.base;

import android.app.Application;

public class MainApplication extends Application {
    private static MainApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static MainApplication getInstance() {
        return mInstance;
    }

    /**
     * True when Google Play installed the app.
     */
    public boolean isGoogle() {
        try {
            return "com.android.vending".equals(getPackageManager().getInstallerPackageName(getPackageName()));
        } catch (IllegalArgumentException e) {
            // Thrown for an unknown package name. A null installer, as after sideloading, also
            // gives false.
            return false;
        }
    }
}
