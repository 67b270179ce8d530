/*
 * Plays the platform's shutter and video-start sounds through one MediaActionSound, created on
 * first use and shared by every caller.
 */
package com.mitabex.fongool.utils;

import android.content.Context;
import android.media.MediaActionSound;

/**
 * The platform's camera sounds.
 */
public class SoundUtils {
    private static MediaActionSound mSound;

    /**
     * Synchronized so that two first calls on different threads create only one MediaActionSound.
     */
    private static synchronized MediaActionSound getSound() {
        if (mSound == null) {
            mSound = new MediaActionSound();
        }
        return mSound;
    }

    public static void shootSound(Context context) {
        getSound().play(MediaActionSound.SHUTTER_CLICK);
    }

    public static void recordSound(Context context) {
        getSound().play(MediaActionSound.START_VIDEO_RECORDING);
    }
}
