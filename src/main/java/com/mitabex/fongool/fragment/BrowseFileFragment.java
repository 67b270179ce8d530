/*
 * Lists the .jpg or .mp4 files of the app's photo or video folder and lets the user pick some of
 * them in edit mode. Edit mode, select-all and delete arrive as global broadcasts handled by
 * BrowseFileReceiver. Every change to the selection goes through onSelectionChanged, which redraws
 * the list and broadcasts the counts back. files is the shown list and selectedFiles a subset of
 * it; loadFiles rebuilds the first and trims the second. The receiver lives from onCreateView to
 * onDestroyView.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mitabex.fongool.R;
import com.mitabex.fongool.base.BaseFragment;
import com.mitabex.fongool.utils.AppUtils;
import com.mitabex.fongool.utils.RvDividerItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The saved photos or videos, newest first, as key_file_name chooses. It follows
 * BrowseSelectFragment's edit broadcasts and reports its selection back the same way.
 */
public class BrowseFileFragment extends BaseFragment {
    /**
     * Also the value compared with file_select_type, so a select-all meant for the other list is
     * ignored.
     */
    private static final int TYPE_PHOTO = 1;
    private static final int TYPE_VIDEO = 2;

    private int fileType = TYPE_PHOTO;
    private final List<File> files = new ArrayList<>();
    private final Set<File> selectedFiles = new HashSet<>();
    private boolean isEditMode;
    /**
     * Holds the all-selected state last broadcast, so onSelectionChanged sends it only when it
     * changes.
     */
    private boolean isAllSelect;
    private FileAdapter mAdapter;
    private BroadcastReceiver mReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_browse_file, container, false);
        Bundle bundle = getBundle();
        // Any other name, or no bundle, leaves the photo list.
        if (bundle != null && getString(R.string.local_mode_video).equals(bundle.getString("key_file_name"))) {
            fileType = TYPE_VIDEO;
        }
        RecyclerView recyclerView = view.findViewById(R.id.browse_file_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new RvDividerItemDecoration(getActivity(), 1));
        mAdapter = new FileAdapter();
        recyclerView.setAdapter(mAdapter);

        mReceiver = new BrowseFileReceiver();
        IntentFilter filter = new IntentFilter("com.mitabex.fonggool_file_edit");
        filter.addAction("com.mitabex.fonggool_file_edit_release");
        filter.addAction("com.mitabex.fonggool_file_all");
        filter.addAction("com.mitabex.fonggool_file_delete");
        // Registered on the application context, and onDestroyView unregisters from the same
        // context, so each view has exactly one live receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getActivity().getApplicationContext().registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            getActivity().getApplicationContext().registerReceiver(mReceiver, filter);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Waiting until edit mode ends keeps rows from shifting while the user is selecting.
        if (!isEditMode) loadFiles();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().getApplicationContext().unregisterReceiver(mReceiver);
    }

    private void loadFiles() {
        String dirPath = fileType == TYPE_PHOTO ? AppUtils.getPhotoPath(getActivity()) : AppUtils.getVideoPath(getActivity());
        final String suffix = fileType == TYPE_PHOTO ? ".jpg" : ".mp4";
        // listFiles gives null when the folder is missing, which getVideoPath allows, or
        // unreadable; the list is then empty.
        File[] found = new File(dirPath).listFiles();
        files.clear();
        if (found != null) {
            for (File file : found) {
                // The suffix test ignores case, so NAME.JPG is listed too.
                if (file.isFile() && file.getName().toLowerCase().endsWith(suffix)) files.add(file);
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Newest modification time comes first. Equal times fall back to name, descending,
                // so IMG_2 comes before IMG_1.
                int byTime = Long.compare(b.lastModified(), a.lastModified());
                return byTime != 0 ? byTime : b.getName().compareTo(a.getName());
            }
        });
        // File equality is by path, so selections of files still present survive the reload and
        // the rest are dropped.
        selectedFiles.retainAll(files);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Sends the "n of m" counts, and the all-selected state whenever it changes.
     */
    private void onSelectionChanged() {
        mAdapter.notifyDataSetChanged();
        Intent title = new Intent("com.mitabex.fonggool_file_update_title");
        title.putExtra("select_item_list_size", selectedFiles.size());
        title.putExtra("file_info_list_size", files.size());
        getActivity().sendBroadcast(title);
        // Example: with 3 files, picking the third sends 3 of 3 and, since the state changed,
        // file_select_all true. Removing one then sends 2 of 3 and false. An empty list never
        // counts as all selected.
        boolean allSelect = !files.isEmpty() && selectedFiles.size() == files.size();
        if (allSelect != isAllSelect) {
            isAllSelect = allSelect;
            Intent all = new Intent("com.mitabex.fonggool_select_file_all");
            all.putExtra("file_select_all", allSelect);
            getActivity().sendBroadcast(all);
        }
    }

    private class BrowseFileReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent == null ? null : intent.getAction();
            // Broadcasts can arrive after the fragment is detached; without an activity there is
            // nothing to update or send.
            if (TextUtils.isEmpty(action) || getActivity() == null) return;
            switch (action) {
                case "com.mitabex.fonggool_file_edit":
                    // A hidden instance stays out of edit mode, so only the visible list reacts.
                    if (isHidden()) return;
                    isEditMode = true;
                    onSelectionChanged();
                    break;
                case "com.mitabex.fonggool_file_edit_release":
                    // Release applies even to hidden instances and clears quietly, without
                    // broadcasting counts.
                    isEditMode = false;
                    isAllSelect = false;
                    selectedFiles.clear();
                    mAdapter.notifyDataSetChanged();
                    break;
                case "com.mitabex.fonggool_file_all":
                    // A missing type counts as photo, so the video list ignores a request without
                    // one.
                    if (intent.getIntExtra("file_select_type", TYPE_PHOTO) != fileType) return;
                    // Set before onSelectionChanged so the state is not echoed back. Asking for
                    // all on an empty list leaves allSelect false, which differs, so false is
                    // broadcast.
                    isAllSelect = intent.getBooleanExtra("file_select_all", false);
                    selectedFiles.clear();
                    if (isAllSelect) selectedFiles.addAll(files);
                    onSelectionChanged();
                    break;
                case "com.mitabex.fonggool_file_delete":
                    if (isHidden() || !isEditMode) return;
                    // A file that File.delete cannot remove is listed again by loadFiles, now
                    // unselected.
                    for (File file : selectedFiles) {
                        file.delete();
                    }
                    selectedFiles.clear();
                    loadFiles();
                    onSelectionChanged();
                    break;
            }
        }
    }

    private class FileAdapter extends RecyclerView.Adapter<FileHolder> {

        @NonNull
        @Override
        public FileHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new FileHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_browse_file, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull FileHolder holder, int position) {
            final File file = files.get(position);
            holder.tvName.setText(file.getName());
            if (fileType == TYPE_PHOTO) {
                holder.ivImage.setVisibility(View.VISIBLE);
                // Glide loads photos into the image view; video rows show only the name.
                Glide.with(holder.ivImage).load(file).into(holder.ivImage);
            } else {
                holder.ivImage.setVisibility(View.GONE);
            }
            holder.ivCheck.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
            holder.ivCheck.setImageResource(selectedFiles.contains(file) ? R.drawable.drawable_all_select_yellow : R.drawable.drawable_all_select);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isEditMode) return;
                    // remove returns false when the file was not selected, so one tap adds it and
                    // the next removes it.
                    if (!selectedFiles.remove(file)) selectedFiles.add(file);
                    onSelectionChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return files.size();
        }
    }

    private static class FileHolder extends RecyclerView.ViewHolder {
        final ImageView ivImage;
        final ImageView ivCheck;
        final TextView tvName;

        FileHolder(View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.item_browse_file_image);
            ivCheck = itemView.findViewById(R.id.item_browse_file_check);
            tvName = itemView.findViewById(R.id.item_browse_file_name);
        }
    }
}
