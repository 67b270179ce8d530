/*
 * Adds an isShowing check, which is false while no dialog exists or while it is not on screen.
 */
package com.mitabex.fongool.base;

import android.app.DialogFragment;

/**
 * Platform dialog fragment, shown with getFragmentManager().
 */
public class BaseDialogFragment extends DialogFragment {

    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }
}
