package com.solritra.murglar.common.fragments;

import android.view.View;

import butterknife.Unbinder;

import com.solritra.murglar.R;
import com.google.android.material.textfield.TextInputLayout;

import butterknife.internal.Utils;

/**
 * ButterKnife binding for ResetPasswordFragment, given the fragment and the root view.
 */
public class ResetPasswordFragment_ViewBinding implements Unbinder {
    public ResetPasswordFragment_ViewBinding(ResetPasswordFragment target, View source) {
        Utils.findRequiredViewAsType(source, R.id.text_input_layout_username, "field 'usernameInputLayout'", TextInputLayout.class);
        // The fragment has no field to receive the bound view
    }

    @Override
    public void unbind() {
        // Nothing was stored in the fragment, so there is nothing to clear.
    }
}
