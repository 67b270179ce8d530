/*
 * Subclass of DividerItemDecoration that adds nothing: the constructor passes context and
 * orientation straight to the library.
 */
package com.mitabex.fongool.utils;

import android.content.Context;

import androidx.recyclerview.widget.DividerItemDecoration;

/**
 * A divider between rows (VERTICAL) or columns (HORIZONTAL).
 */
public class RvDividerItemDecoration extends DividerItemDecoration {

    public RvDividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
