/*
 * Shows one image whose drawable resource id comes from the key_res_id entry of the bundle passed
 * in through setBundle.
 */
package com.mitabex.fongool.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.mitabex.fongool.R;
import com.mitabex.fongool.base.BaseFragment;

public class InstructionSubFragment extends BaseFragment {



    private ImageView imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_insturction_sub, container, false);
        imageView = view.findViewById(R.id.iv_image);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            Bundle bundle = getBundle();
            if (bundle != null) {
                // Read in onActivityCreated, after onCreateView has found imageView; -1 marks a
                // missing id and leaves the image unset.
                int resId = bundle.getInt("key_res_id", -1);
                if (resId != -1) {
                    imageView.setImageResource(resId);
                }
            }
        }
    }




    
}
