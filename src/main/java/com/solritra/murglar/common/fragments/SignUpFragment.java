package com.solritra.murglar.common.fragments;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Holds the username field that its binding fills; all behaviour comes from BaseFragment.
 */
public class SignUpFragment extends BaseFragment {
    TextInputLayout usernameInputLayout;
}
