/*
 * Arguments survive recreation. setBundle must run before the fragment's state is saved, because
 * setArguments throws after that.
 */
package com.mitabex.fongool.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Fragment whose bundle is handed in before it is added, kept as its arguments.
 */
public class BaseFragment extends Fragment {

    public void setBundle(Bundle bundle) {
        setArguments(bundle);
    }

    public Bundle getBundle() {
        return getArguments();
    }
}
