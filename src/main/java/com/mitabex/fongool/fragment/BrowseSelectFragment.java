/*
 * A screen that switches between a photo list and a video list shown in one frame layout, and runs
 * an edit mode (select all, delete) by sending broadcasts and listening for the list's replies.
 * initFragment puts the photo list in place when the view is created. Tab clicks create a
 * BrowseFileFragment once per tab, and switchContent hides the previous list rather than removing
 * it, tracking the visible one in lastFragment. The receiver is registered in onResume and
 * unregistered in onPause, so title counts and select-all updates only arrive while the screen is
 * resumed. isEditMode and isAllSelect are shared between the click handler and the receiver.
 */
package com.mitabex.fongool.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mitabex.fongool.R;
import com.mitabex.fongool.base.BaseFragment;

public class BrowseSelectFragment extends BaseFragment implements View.OnClickListener {


    private ImageView ivBack;        //返回
    private TextView tvPhoto,tvVideo,tvCenter;      //照片,视频
    private ImageView btnAllSelect ,btnEdit,btnDeleteFile;   //全选,编辑,删除
    private LinearLayout layoutEditMode;         //编辑模式布局
    private LinearLayout layoutSelect;           //非编辑模式选择按钮布局
    private BroadcastReceiver mReceiver ;        //广播接收器
    /**
     * Decides whether the back icon leaves edit mode or leaves the screen, and whether the
     * all-select button does anything.
     */
    private boolean isEditMode = false;          //是否为编辑模式
    /**
     * Flipped locally on tap and overwritten by the select_file_all broadcast, so the icon follows
     * the selection state the list reports.
     */
    private boolean isAllSelect = false;         //是否为全选状态
    private BaseFragment photoFragment;          //显示照片列表
    private BaseFragment videoFragment;          //显示视频列表
    /**
     * The list currently shown in the frame; switchContent compares against it to skip a switch to
     * the same list, and hides it when the list changes.
     */
    private BaseFragment lastFragment;          //记录上一个Fragment

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_browse_select, container,false);
        ivBack = view.findViewById(R.id.browse_select_back);
        tvPhoto = view.findViewById(R.id.browse_photo_btn);
        tvVideo = view.findViewById(R.id.browse_video_btn);
        btnEdit = view.findViewById(R.id.browse_file_edit_btn);
        btnDeleteFile = view.findViewById(R.id.browse_file_delete_file_btn);
        layoutEditMode = view.findViewById(R.id.browse_file_edit_mode);
        layoutSelect = view.findViewById(R.id.browse_file_select_btn_layout);
        btnAllSelect = view.findViewById(R.id.browse_file_all_select_btn);
        tvCenter = view.findViewById(R.id.browse_file_center_tv);

        tvPhoto.setOnClickListener(this);
        tvVideo.setOnClickListener(this);
        btnEdit.setOnClickListener(this);
        btnDeleteFile.setOnClickListener(this);
        btnAllSelect.setOnClickListener(this);
        ivBack.setOnClickListener(this);

        // Runs after the views are found because it marks tvPhoto as selected.
        initFragment();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is made on each resume; onPause unregisters this same field, so the two
        // calls must stay paired.
        mReceiver = new BrowseSelectReceiver();
        IntentFilter filter = new IntentFilter("com.mitabex.fonggool_select_back");
        filter.addAction("com.mitabex.fonggool_file_update_title");
        filter.addAction("com.mitabex.fonggool_select_file_all");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registered on the application context rather than the activity, with the exported
            // flag on the newer overload.
            getActivity().getApplicationContext().registerReceiver(mReceiver, filter,Context.RECEIVER_EXPORTED);
        } else {
            getActivity().getApplicationContext().registerReceiver(mReceiver, filter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the instance stored in onResume; calling this without a matching
        // registration throws IllegalArgumentException.
        getActivity().getApplicationContext().unregisterReceiver(mReceiver);
    }

    private class BrowseSelectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null){
                return;
            }
            String action = intent.getAction();
            if(TextUtils.isEmpty(action)){
                return;
            }
            switch (action){
                case "com.mitabex.fonggool_select_back":
                    // Routed through performClick so a back broadcast follows the same path as
                    // tapping the icon: leave edit mode first, otherwise leave the screen.
                    ivBack.performClick();
                    break;
                case "com.mitabex.fonggool_file_update_title":
                    // Missing extras default to 0. For example, 3 and 10 reach updateCenterTV and
                    // are formatted into the selected_tip string as 3 and 10.
                    int select_item_list_size = intent.getIntExtra("select_item_list_size",0);
                    int file_info_list_size = intent.getIntExtra("file_info_list_size",0);
                    updateCenterTV(select_item_list_size,file_info_list_size);
                    break;
                case "com.mitabex.fonggool_select_file_all":
                    // A missing extra counts as false and puts the plain icon back.
                    isAllSelect =  intent.getBooleanExtra("file_select_all",false);
                    if(isAllSelect){
                        btnAllSelect.setImageResource(R.drawable.drawable_all_select_yellow);
                    }else{
                        btnAllSelect.setImageResource(R.drawable.drawable_all_select);
                    }
                    break;

            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id){
            case R.id.browse_select_back:
                if(isEditMode){//编辑状态下，退回非编辑状态；否则，返回上一个页面
                    isEditMode = false;
                    isAllSelect = false;
                    // Tells the lists to leave edit mode; the local state is reset here so the
                    // next entry into edit mode starts with nothing selected.
                    getActivity().sendBroadcast(new Intent("com.mitabex.fonggool_file_edit_release"));//退出编辑模式
                    tvCenter.setText("");
                    tvCenter.setVisibility(View.GONE);
                    layoutEditMode.setVisibility(View.GONE);
                    layoutSelect.setVisibility(View.VISIBLE);
                    btnEdit.setVisibility(View.VISIBLE);
                    btnAllSelect.setImageResource(R.drawable.drawable_all_select);
                }else{
                    getActivity().onBackPressed();
                }
                break;
            case R.id.browse_photo_btn:
                // Tapping the tab that is already selected does nothing, so no extra transaction
                // is started.
                if(!tvPhoto.isSelected()){
                    tvPhoto.setSelected(true);
                    tvVideo.setSelected(false);
                    // Built once and reused; key_file_name carries the picture label string that
                    // the list reads.
                    if(photoFragment == null){
                        photoFragment = new BrowseFileFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("key_file_name",getString(R.string.local_mode_picture));
                        photoFragment.setBundle(bundle);
                    }
                    // lastFragment is passed as the outgoing list, and switchContent replaces it
                    // with the new one.
                    switchContent(lastFragment,photoFragment);
                }
                break;
            case R.id.browse_video_btn:
                if(!tvVideo.isSelected()){
                    tvVideo.setSelected(true);
                    tvPhoto.setSelected(false);
                    if(videoFragment == null){
                        videoFragment = new BrowseFileFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("key_file_name",getString(R.string.local_mode_video));
                        videoFragment.setBundle(bundle);
                    }
                    switchContent(lastFragment,videoFragment);
                }
                break;
            case R.id.browse_file_edit_btn:
                isEditMode = true;
                // Entering edit mode hides the edit button and the tab row, and shows the counter
                // and the edit bar.
                btnEdit.setVisibility(View.GONE);
                layoutSelect.setVisibility(View.GONE);
                tvCenter.setVisibility(View.VISIBLE);
                layoutEditMode.setVisibility(View.VISIBLE);
                getActivity().sendBroadcast(new Intent("com.mitabex.fonggool_file_edit"));//进入编辑模式
                break;
            case R.id.browse_file_delete_file_btn:
                // Only sends the request; whoever receives the broadcast does the deleting.
                getActivity().sendBroadcast(new Intent("com.mitabex.fonggool_file_delete"));//删除文件
                break;
            case R.id.browse_file_all_select_btn:
                if(isEditMode){//只有在编辑模式下，才允许全选功能。
                    isAllSelect = !isAllSelect;
                    Intent allSelectIntent = new Intent("com.mitabex.fonggool_file_all");//全选和全不选
                    allSelectIntent.putExtra("file_select_all",isAllSelect);
                    // file_select_type is 1 while the photo tab is selected and 2 otherwise.
                    allSelectIntent.putExtra("file_select_type",tvPhoto.isSelected()?1:2);
                    getActivity().sendBroadcast(allSelectIntent);
                    if(isAllSelect){
                        btnAllSelect.setImageResource(R.drawable.drawable_all_select_yellow);
                    }else{
                        btnAllSelect.setImageResource(R.drawable.drawable_all_select);
                    }
                }
                break;
        }
    }


    /**
     * Uses the activity's fragment manager to replace the frame content. tvPhoto is marked
     * selected only when the photo list is first created.
     */
    public void initFragment() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (photoFragment == null) {
            photoFragment = new BrowseFileFragment();
            Bundle bundle = new Bundle();
            bundle.putString("key_file_name", getString(R.string.local_mode_picture));
            photoFragment.setBundle(bundle);
            tvPhoto.setSelected(true);
        }
        // replace clears whatever the frame held; the photo list then becomes lastFragment, so the
        // first switch hides it.
        ft.replace(R.id.browse_file_select_frame_layout, photoFragment).commit();
        lastFragment = photoFragment;
    }


    public void switchContent(BaseFragment from, BaseFragment to) {
        // The outgoing list is hidden, not removed, so each list keeps its state. Going from photo
        // to video the first time adds the video list; going back just shows the photo list again.
        if (lastFragment != to) {
            lastFragment = to;
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            if (!to.isAdded()) {//切换fragment页面时，不释放，仅隐藏
                ft.hide(from).add(R.id.browse_file_select_frame_layout, to).commit();
            } else {
                ft.hide(from).show(to).commit();
            }
        }
    }


    private void updateCenterTV(int select_item_list_size,int file_info_list_size) {
        // Rejects negative counts and more selected items than files. For example, (5, 3) leaves
        // the text as it was, while (2, 8) shows selected_tip filled with 2 and 8.
        if (select_item_list_size < 0 || file_info_list_size < 0 || file_info_list_size < select_item_list_size) {
            return;
        }
        String content = String.format(getString(R.string.selected_tip), select_item_list_size, file_info_list_size);
        if (tvCenter != null) {
            // Makes the counter visible even if an update arrives while it is hidden.
            if (tvCenter.getVisibility() != View.VISIBLE) {
                tvCenter.setVisibility(View.VISIBLE);
            }
            tvCenter.setText(content);
        }
    }


}
