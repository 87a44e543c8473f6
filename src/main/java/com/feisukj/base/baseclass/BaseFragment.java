/*
 * Inflates the subclass layout without attaching it and calls initView from onViewCreated, once
 * the view hierarchy exists. The host activity is kept from onAttach for subclasses that need an
 * Activity. The visibility helpers reuse BaseActivity's loop that skips nulls.
 */
package com.feisukj.base.baseclass;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base of the home tabs: inflates getLayoutId() and runs initView() once the view exists.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * The host activity, set when the fragment is attached.
     */
    protected Activity mActivity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Only an Activity context is stored. Otherwise mActivity keeps its old value, which is
        // null on the first attach.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    protected abstract int getLayoutId();

    /**
     * Empty by default, so tabs with no setup need not override it.
     */
    protected void initView() {
    }

    protected void visible(View... views) {
        BaseActivity.setVisibility(View.VISIBLE, views);
    }

    protected void invisible(View... views) {
        BaseActivity.setVisibility(View.INVISIBLE, views);
    }
}
