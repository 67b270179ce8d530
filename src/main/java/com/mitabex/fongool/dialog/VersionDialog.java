/*
 * Shows the app's version name from BuildConfig in a dialog without a title, closed by its OK
 * button.
 */
package com.mitabex.fongool.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.mitabex.fongool.BuildConfig;
import com.mitabex.fongool.R;
import com.mitabex.fongool.base.BaseDialogFragment;

public class VersionDialog extends BaseDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_version, container, false);
        // Requested here because the dialog's content is set after onCreateView returns; the
        // dialog is null when embedded.
        if (getDialog() != null) getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView tvVersion = view.findViewById(R.id.dialog_version_tv);
        // version_text is a format string whose argument receives VERSION_NAME, so it must keep
        // one placeholder.
        tvVersion.setText(getString(R.string.version_text, BuildConfig.VERSION_NAME));
        view.findViewById(R.id.dialog_version_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}
