/*
 * Flattens a list of DataTree groups into one RecyclerView list, where each group row is followed
 * by its sub rows while that group is open. groupOpen runs parallel to the data with one flag per
 * group. Every position lookup walks both lists from the top, so row positions are recomputed on
 * each call rather than stored. Subclasses supply holders and binding for the two row types. The
 * base owns the tap on group rows: it flips the flag, notifies the inserted or removed range, then
 * calls onGroupItemClick.
 */
package com.mitabex.fongool.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A two-level list: each group row opens to show its sub rows beneath it, and closes again.
 */
public abstract class SecondaryListAdapter<GVH extends RecyclerView.ViewHolder, SVH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_GROUP = 0;
    private static final int TYPE_SUB = 1;

    private List<? extends DataTree> mData = new ArrayList<>();
    /**
     * Same size as mData and indexed by group; setDataTrees is the only place that sizes it, and
     * it starts every group closed.
     */
    private final List<Boolean> groupOpen = new ArrayList<>();

    /**
     * A group item and the list of its sub items.
     */
    public static class DataTree<K, V> {
        private final K groupItem;
        private final List<V> subItems;

        public DataTree(K groupItem, List<V> subItems) {
            this.groupItem = groupItem;
            // The list is stored as given, not copied. Changing its size after setDataTrees
            // without notifying leaves getItemCount and the shown rows out of step.
            this.subItems = subItems;
        }

        public K getGroupItem() {
            return groupItem;
        }

        public List<V> getSubItems() {
            return subItems;
        }
    }

    public void setDataTrees(List<? extends DataTree> data) {
        mData = data;
        groupOpen.clear();
        for (int i = 0; i < data.size(); i++) {
            groupOpen.add(false);
        }
        notifyDataSetChanged();
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent);

    public abstract SVH onCreateSubViewHolder(ViewGroup parent);

    public abstract void onBindGroupViewHolder(GVH holder, int groupPosition, boolean isOpen);

    public abstract void onBindSubViewHolder(SVH holder, int groupPosition, int subPosition);

    /**
     * Called after a tap has opened or closed the group.
     */
    public abstract void onGroupItemClick(boolean isOpen, GVH holder, int groupPosition);

    /**
     * The group and sub position of an adapter position; sub position -1 for a group row.
     */
    private int[] locate(int position) {
        // Example: group 0 open with 2 subs, group 1 closed, and group 2 open with 1 sub give rows
        // 0 G0, 1–2 its subs, 3 G1, 4 G2, 5 its sub. Position 2 passes the group-0 check with
        // index 1, and 2 < 1+2, so it returns {0, 1}.
        int index = 0;
        for (int group = 0; group < mData.size(); group++) {
            if (index == position) return new int[]{group, -1};
            index++;
            if (groupOpen.get(group)) {
                int subCount = mData.get(group).getSubItems().size();
                if (position < index + subCount) return new int[]{group, position - index};
                index += subCount;
            }
        }
        throw new IndexOutOfBoundsException("position " + position);
    }

    private int groupAdapterPosition(int groupPosition) {
        // Counts the rows above the group. With the example in locate, group 2 starts at 1+2 for
        // group 0 plus 1 for group 1, which is 4.
        int position = 0;
        for (int group = 0; group < groupPosition; group++) {
            position++;
            if (groupOpen.get(group)) position += mData.get(group).getSubItems().size();
        }
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] == -1 ? TYPE_GROUP : TYPE_SUB;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return viewType == TYPE_GROUP ? onCreateGroupViewHolder(parent) : onCreateSubViewHolder(parent);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        int[] location = locate(position);
        if (location[1] != -1) {
            onBindSubViewHolder((SVH) holder, location[0], location[1]);
            return;
        }
        onBindGroupViewHolder((GVH) holder, location[0], groupOpen.get(location[0]));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up when tapped, not at bind time, because opening or closing a group
                // above moves this row.
                int group = locate(holder.getAdapterPosition())[0];
                boolean isOpen = !groupOpen.get(group);
                // The flag changes before the notifications so getItemCount already includes or
                // excludes the sub rows when RecyclerView asks for it.
                groupOpen.set(group, isOpen);
                int subCount = mData.get(group).getSubItems().size();
                int start = groupAdapterPosition(group) + 1;
                if (isOpen) {
                    notifyItemRangeInserted(start, subCount);
                } else {
                    notifyItemRangeRemoved(start, subCount);
                }
                // Rebinds the group row so onBindGroupViewHolder sees the new isOpen.
                notifyItemChanged(start - 1);
                onGroupItemClick(isOpen, (GVH) holder, group);
            }
        });
    }

    @Override
    public int getItemCount() {
        int count = mData.size();
        for (int group = 0; group < mData.size(); group++) {
            if (groupOpen.get(group)) count += mData.get(group).getSubItems().size();
        }
        return count;
    }
}
