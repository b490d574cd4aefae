/*
 * Declares no members; all behaviour comes from BaseFragment.
 */
package com.solritra.murglar.common.fragments;

public class ResetPasswordFragment extends BaseFragment {
}
