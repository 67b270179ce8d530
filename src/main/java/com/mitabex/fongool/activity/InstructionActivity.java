/*
 * Builds a question and answer list from two parallel string array resources and shows it in a
 * full-screen, portrait, always-on RecyclerView through QuestionAdapter. Each non-empty pair
 * becomes one DataTree whose children are a single answer. Clicking the last entry scrolls the
 * list further down after a short delay.
 */
package com.mitabex.fongool.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mitabex.fongool.R;
import com.mitabex.fongool.adapter.QuestionAdapter;
import com.mitabex.fongool.adapter.SecondaryListAdapter;
import com.mitabex.fongool.base.BaseActivity;
import com.mitabex.fongool.interfaces.OnQuestionListener;
import com.mitabex.fongool.utils.RvDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class InstructionActivity extends BaseActivity {
    private RecyclerView mRecyclerView;

    /**
     * Positions here follow adapter order, not array indices, because empty pairs are skipped.
     */
    private List<SecondaryListAdapter.DataTree<String, String>> datas = new ArrayList<>();
    /**
     * Created on the UI thread, so its delayed task can touch the RecyclerView directly.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mRecyclerView = findViewById(R.id.instructions_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(
                new RvDividerItemDecoration(this, RvDividerItemDecoration.VERTICAL));

        setDatas();

        final QuestionAdapter adapter = new QuestionAdapter(this);

        adapter.setData(datas);

        adapter.setOnQuestionListener(new OnQuestionListener() {
            @Override
            public void onClick(int i) {
                // Only the last entry triggers the scroll; with a list 1600 pixels high it runs
                // 200 ms later and scrolls by 1900 pixels.
                if (i == datas.size() - 1) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mRecyclerView.scrollBy(0, 300 + mRecyclerView.getHeight());
                        }
                    }, 200);
                }
            }
        });
        mRecyclerView.setAdapter(adapter);
    }

    private void setDatas() {
        String[] strings_q = getResources().getStringArray(R.array.question_q_list);
        String[] strings_a = getResources().getStringArray(R.array.question_a_list);
        for (int i = 0; i < strings_q.length; i++) {
            // The answer array must have at least as many items as the question array; a pair
            // where either side is empty is dropped and later entries move up.
            if (TextUtils.isEmpty(strings_q[i])||TextUtils.isEmpty(strings_a[i])) continue;
            final int finalI = i;
            // The answer is wrapped in a one-item list so it fits the DataTree child slot.
            datas.add(new SecondaryListAdapter.DataTree(strings_q[i],
                    new ArrayList<String>() {
                        {
                            add(strings_a[finalI]);
                        }
                    }));
        }
    }

    public void onInstructionsBack(View v) {
        finish();
    }
}
