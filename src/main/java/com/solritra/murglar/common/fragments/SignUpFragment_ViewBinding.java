package com.solritra.murglar.common.fragments;

import android.view.View;

import butterknife.Unbinder;

import com.solritra.murglar.R;
import com.google.android.material.textfield.TextInputLayout;

import g0.a_2;

/**
 * ButterKnife binding for SignUpFragment, given the fragment and the root view.
 */
public class SignUpFragment_ViewBinding implements Unbinder {
    public SignUpFragment_ViewBinding(SignUpFragment target, View source) {
        a_2.c(source, R.id.text_input_layout_username, "field 'usernameInputLayout'", TextInputLayout.class);
        // The fragment has no field to receive the bound view
        throw null;
    }
}
