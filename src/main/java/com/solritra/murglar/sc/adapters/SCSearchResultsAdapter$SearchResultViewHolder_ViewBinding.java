/*
 * Connects a SearchResultViewHolder to its row layout. The constructor finds four required child
 * views by id in the source view and stores them in the holder's fields. unbind sets those fields
 * back to null. The binder keeps the holder between the two calls, and a second unbind throws
 * instead of clearing again.
 */
package com.solritra.murglar.sc.adapters;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.solritra.murglar.R;
import com.kennyc.view.MultiStateView;

import butterknife.internal.Utils;

public class SCSearchResultsAdapter$SearchResultViewHolder_ViewBinding implements Unbinder {
  private SCSearchResultsAdapter.SearchResultViewHolder target;

  @UiThread
  public SCSearchResultsAdapter$SearchResultViewHolder_ViewBinding(
      SCSearchResultsAdapter.SearchResultViewHolder target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type. The quoted text names
    // the field in that failure message.
    target.title = Utils.findRequiredViewAsType(source, R.id.search_category_text, "field 'title'", TextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.brief_search_result_recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.button = Utils.findRequiredViewAsType(source, R.id.view_all_button, "field 'button'", FrameLayout.class);
    target.multiStateView = Utils.findRequiredViewAsType(source, R.id.multistate_view, "field 'multiStateView'", MultiStateView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SCSearchResultsAdapter.SearchResultViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.recyclerView = null;
    target.button = null;
    target.multiStateView = null;
  }
}
