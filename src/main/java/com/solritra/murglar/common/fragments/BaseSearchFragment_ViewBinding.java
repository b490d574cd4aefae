/*
 * Binding for the search fragment: it fills the recycler and multi-state view fields from the
 * inflated layout, and unbind clears them.
 */
package com.solritra.murglar.common.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solritra.murglar.R;
import com.kennyc.view.MultiStateView;

public class BaseSearchFragment_ViewBinding implements Unbinder {
    private BaseSearchFragment target;

    public BaseSearchFragment_ViewBinding(BaseSearchFragment target, View source) {
        this.target = target;

        // A missing view, or one of another type, makes findRequiredViewAsType throw instead of
        // leaving the field null.
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recyclerView'", RecyclerView.class);
        target.multiStateView = Utils.findRequiredViewAsType(source, R.id.multistate_view, "field 'multiStateView'", MultiStateView.class);
    }

    @Override
    public void unbind() {
        BaseSearchFragment target = this.target;
        // target is cleared on the first unbind, so a second call returns here and changes
        // nothing.
        if (target == null) {
            return;
        }
        this.target = null;

        target.recyclerView = null;
        target.multiStateView = null;
    }
}
