/*
 * Looks up the four views of a search result section by id and stores them in a
 * SearchResultViewHolder, then nulls them again on unbind. Each lookup must find a view of the
 * stated type. The target is kept only so unbind can clear it, and unbind can run only once.
 */
package com.solritra.murglar.yandex.adapters;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solritra.murglar.R;
import com.kennyc.view.MultiStateView;

public class YandexSearchResultsAdapter$SearchResultViewHolder_ViewBinding implements Unbinder {
    private YandexSearchResultsAdapter.SearchResultViewHolder target;

    public YandexSearchResultsAdapter$SearchResultViewHolder_ViewBinding(YandexSearchResultsAdapter.SearchResultViewHolder target, View source) {
        this.target = target;

        // The id names differ from the field names. The title comes from search_category_text and
        // the button from view_all_button, matching the holder's BindView annotations.
        target.title = Utils.findRequiredViewAsType(source, R.id.search_category_text, "field 'title'", TextView.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.brief_search_result_recycler_view, "field 'recyclerView'", RecyclerView.class);
        target.button = Utils.findRequiredViewAsType(source, R.id.view_all_button, "field 'button'", FrameLayout.class);
        target.multiStateView = Utils.findRequiredViewAsType(source, R.id.multistate_view, "field 'multiStateView'", MultiStateView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        YandexSearchResultsAdapter.SearchResultViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is nulled first, so a second unbind throws instead of clearing the fields
        // twice.
        this.target = null;

        target.title = null;
        target.recyclerView = null;
        target.button = null;
        target.multiStateView = null;
    }
}
