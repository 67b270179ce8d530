/*
 * Fills SecondaryListAdapter with questions as group rows and their answer text as sub rows.
 * setData hands the same list to this class and to the base, which lays out positions and open
 * state from it. The bind methods then read the text by the group and sub index the base passes
 * in. A tap is handled by the base, which toggles the group first and then reports its index to
 * the OnQuestionListener.
 */
package com.mitabex.fongool.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mitabex.fongool.R;
import com.mitabex.fongool.interfaces.OnQuestionListener;

import java.util.List;

/**
 * The help questions; a tap on a question shows or hides its answer.
 */
public class QuestionAdapter extends SecondaryListAdapter<QuestionAdapter.QuestionHolder, QuestionAdapter.AnswerHolder> {
    private final LayoutInflater mInflater;
    /**
     * Kept here as well because the base holds its list privately and untyped. It must be the same
     * list given to setDataTrees, or the indexes would point at other text.
     */
    private List<DataTree<String, String>> mData;
    private OnQuestionListener mOnQuestionListener;

    public QuestionAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void setData(List<DataTree<String, String>> data) {
        mData = data;
        setDataTrees(data);
    }

    public void setOnQuestionListener(OnQuestionListener listener) {
        mOnQuestionListener = listener;
    }

    @Override
    public QuestionHolder onCreateGroupViewHolder(ViewGroup parent) {
        return new QuestionHolder(mInflater.inflate(R.layout.item_question, parent, false));
    }

    @Override
    public AnswerHolder onCreateSubViewHolder(ViewGroup parent) {
        return new AnswerHolder(mInflater.inflate(R.layout.item_answer, parent, false));
    }

    @Override
    public void onBindGroupViewHolder(QuestionHolder holder, int groupPosition, boolean isOpen) {
        holder.tvQuestion.setText(mData.get(groupPosition).getGroupItem());
        // Selected state follows isOpen so the view can style an open question. The base rebinds
        // the row after each toggle, so this stays current.
        holder.tvQuestion.setSelected(isOpen);
    }

    @Override
    public void onBindSubViewHolder(AnswerHolder holder, int groupPosition, int subPosition) {
        holder.tvAnswer.setText(mData.get(groupPosition).getSubItems().get(subPosition));
    }

    @Override
    public void onGroupItemClick(boolean isOpen, QuestionHolder holder, int groupPosition) {
        // With no listener set the answer still opens and closes; only the report is skipped.
        if (mOnQuestionListener != null) {
            mOnQuestionListener.onClick(groupPosition);
        }
    }

    static class QuestionHolder extends RecyclerView.ViewHolder {
        final TextView tvQuestion;

        QuestionHolder(View itemView) {
            super(itemView);
            tvQuestion = itemView.findViewById(R.id.item_question_tv);
        }
    }

    static class AnswerHolder extends RecyclerView.ViewHolder {
        final TextView tvAnswer;

        AnswerHolder(View itemView) {
            super(itemView);
            tvAnswer = itemView.findViewById(R.id.item_answer_tv);
        }
    }
}
