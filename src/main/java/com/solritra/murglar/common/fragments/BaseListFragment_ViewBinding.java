/*
 * Links BaseListFragment to its layout: the constructor finds the four required views by id in
 * source and stores them in the target's fields, and unbind clears those fields again.
 * findRequiredViewAsType throws when a view is missing or has the wrong type, so the layout must
 * contain all four. unbind drops the target reference first, so a second call does nothing.
 */
package com.solritra.murglar.common.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solritra.murglar.R;
import com.kennyc.view.MultiStateView;
import com.turingtechnologies.materialscrollbar.DragScrollBar;

public class BaseListFragment_ViewBinding implements Unbinder {
    private BaseListFragment target;

    public BaseListFragment_ViewBinding(BaseListFragment target, View source) {
        this.target = target;

        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
        target.multiStateView = Utils.findRequiredViewAsType(source, R.id.multistate_view, "field 'multiStateView'", MultiStateView.class);
        target.dragScrollBar = Utils.findRequiredViewAsType(source, R.id.drag_scroll_bar, "field 'dragScrollBar'", DragScrollBar.class);
        target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    }

    @Override
    public void unbind() {
        BaseListFragment target = this.target;
        if (target == null) {
            return;
        }
        this.target = null;

        target.recyclerView = null;
        target.multiStateView = null;
        target.dragScrollBar = null;
        target.swipeRefreshLayout = null;
    }
}
