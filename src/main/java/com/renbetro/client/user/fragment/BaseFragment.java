/*
 * Gives subclasses the host activity as mActivity. It stays null until the fragment is attached,
 * so code running earlier must not use it.
 */
package com.renbetro.client.user.fragment;

import android.app.Activity;
import android.app.Fragment;

/**
 * Fragment 基类：mActivity 在 onAttach 时赋值，onCreate、onCreateView 中都可以使用
 */
public class BaseFragment extends Fragment {

    protected Activity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }
}
