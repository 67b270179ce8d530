/*
 * Inflates the low-battery layout without a title bar, and its OK button only dismisses.
 */
package com.mitabex.fongool.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.mitabex.fongool.R;
import com.mitabex.fongool.base.BaseDialogFragment;

/**
 * The low-battery tip.
 */
public class BatteryDialog extends BaseDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_battery, container, false);
        // The title feature must be requested before the dialog gets its content, which happens
        // after onCreateView. getDialog is null when the fragment is shown embedded instead of as
        // a dialog.
        if (getDialog() != null) getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        view.findViewById(R.id.dialog_battery_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
