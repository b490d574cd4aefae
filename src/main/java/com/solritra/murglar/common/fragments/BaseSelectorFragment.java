/*
 * Base class for fragments that open other fragments. Each opened fragment receives this
 * fragment's own arguments unchanged.
 */
package com.solritra.murglar.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

public abstract class BaseSelectorFragment extends BaseFragment {

    protected abstract int getLayoutId();

    /**
     * Does nothing while navigator is null.
     */
    protected void openFragment(Class<? extends BaseFragment> fragment) {
        if (navigator != null) {
            navigator.openFragment(fragment, getArguments());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the existing view when there is one and binds it again.
        View view = getView() == null ? inflater.inflate(getLayoutId(), container, false) : getView();
        ButterKnife.bind(this, view);
        return view;
    }
}
