package com.solritra.murglar.common.fragments;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;

import com.solritra.murglar.R;

import butterknife.internal.Utils;

/**
 * ButterKnife binding for ProfileFragment, given the fragment and the root view.
 */
public class ProfileFragment_ViewBinding implements Unbinder {
    public ProfileFragment_ViewBinding(ProfileFragment target, View source) {
        Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
        // The fragment has no field to receive the bound view
    }

    @Override
    public void unbind() {
        // Nothing was stored in the fragment, so there is nothing to clear.
    }
}
