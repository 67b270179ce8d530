/*
 * Puts BrowseSelectFragment into browse_file_container and turns the back key into a broadcast.
 * The fragment then decides whether back leaves edit mode or closes the screen.
 */
package com.mitabex.fongool.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.mitabex.fongool.R;
import com.mitabex.fongool.base.BaseActivity;
import com.mitabex.fongool.fragment.BrowseSelectFragment;

/**
 * The saved photos and videos, in BrowseSelectFragment.
 */
public class BrowseFileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_file);
        // After recreation the fragment manager restores the fragment itself, so adding one here
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.browse_file_container, new BrowseSelectFragment())
                    .commit();
        }
    }

    /**
     * The back key goes to BrowseSelectFragment, which leaves edit mode first and the screen after.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            sendBroadcast(new Intent("com.mitabex.fonggool_select_back"));
            // Returning true consumes the key, so the activity never finishes on its own here.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
