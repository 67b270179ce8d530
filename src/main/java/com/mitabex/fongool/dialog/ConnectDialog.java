/*
 * Shows the connect layout with no title. The button's tap goes to OnConnectListener when one is
 * set, and otherwise closes the dialog.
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
 * Asks the user to join the device's Wi-Fi; its button goes to the listener.
 */
public class ConnectDialog extends BaseDialogFragment {
    /**
     * A plain field, so it is gone after the fragment is recreated, and the button then only
     * dismisses.
     */
    private OnConnectListener mOnConnectListener;

    public interface OnConnectListener {
        void onClick();
    }

    public void setOnConnectListener(OnConnectListener listener) {
        mOnConnectListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_connect, container, false);
        if (getDialog() != null) getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        view.findViewById(R.id.dialog_connect_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnConnectListener != null) {
                    // The dialog stays open here, so the listener must dismiss it if it should
                    // close.
                    mOnConnectListener.onClick();
                } else {
                    dismiss();
                }
            }
        });
        return view;
    }
}
