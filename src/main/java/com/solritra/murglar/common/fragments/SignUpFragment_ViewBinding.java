/*
 * Binding that fills the sign-up fragment's username input layout from the inflated view and
 * clears it again on unbind.
 */
package com.solritra.murglar.common.fragments;

import android.view.View;

import butterknife.Unbinder;

import com.solritra.murglar.R;
import com.google.android.material.textfield.TextInputLayout;

import butterknife.internal.Utils;

public class SignUpFragment_ViewBinding implements Unbinder {
    private SignUpFragment target;

    public SignUpFragment_ViewBinding(SignUpFragment target, View source) {
        this.target = target;
        // Throws if the layout lacks this id or it is not a TextInputLayout.
        target.usernameInputLayout = Utils.findRequiredViewAsType(source, R.id.username_input_layout, "field 'usernameInputLayout'", TextInputLayout.class);
    }

    @Override
    public void unbind() {
        SignUpFragment target = this.target;
        // A second unbind finds target cleared and returns without changes.
        if (target == null) {
            return;
        }
        this.target = null;

        target.usernameInputLayout = null;
    }
}
