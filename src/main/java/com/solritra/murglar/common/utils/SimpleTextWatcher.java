/*
 * Extends TextWatcher with an empty afterTextChanged, so implementers only have to write the
 * before-change and during-change callbacks.
 */
package com.solritra.murglar.common.utils;

import android.text.Editable;
import android.text.TextWatcher;

public interface SimpleTextWatcher extends TextWatcher {
    @Override
    void beforeTextChanged(CharSequence s, int start, int count, int after);

    @Override
    void onTextChanged(CharSequence s, int start, int before, int count);

    @Override
    default void afterTextChanged(Editable s) {
    }
}
