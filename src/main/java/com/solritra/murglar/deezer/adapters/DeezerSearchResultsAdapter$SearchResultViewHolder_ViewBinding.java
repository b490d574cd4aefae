/*
 * Looks up the four views of a search-result section row by id and stores them in the holder's
 * fields, and unbind later sets those fields to null. Each lookup goes through
 * Utils.findRequiredViewAsType, and the quoted field name is the text it can report when a view is
 * missing or of the wrong type.
 */
package com.solritra.murglar.deezer.adapters;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solritra.murglar.R;
import com.kennyc.view.MultiStateView;

public class DeezerSearchResultsAdapter$SearchResultViewHolder_ViewBinding implements Unbinder
{
    private DeezerSearchResultsAdapter.SearchResultViewHolder target;

    public DeezerSearchResultsAdapter$SearchResultViewHolder_ViewBinding(final DeezerSearchResultsAdapter.SearchResultViewHolder target, final View view)
    {
        this.target = target;
        target.title = Utils.findRequiredViewAsType(view, R.id.search_category_text, "field 'title'", TextView.class);
        target.recyclerView = Utils.findRequiredViewAsType(view, R.id.brief_search_result_recycler_view, "field 'recyclerView'", RecyclerView.class);
        target.button = Utils.findRequiredViewAsType(view, R.id.view_all_button, "field 'button'", FrameLayout.class);
        target.multiStateView = Utils.findRequiredViewAsType(view, R.id.multistate_view, "field 'multiStateView'", MultiStateView.class);
    }

    /**
     * Clears the holder's view fields and drops the holder reference. A second call throws
     * IllegalStateException because target is already null.
     */
    public void unbind()
    {
        final DeezerSearchResultsAdapter.SearchResultViewHolder target = this.target;
        if (target != null)
        {
            this.target = null;
            target.title = null;
            target.recyclerView = null;
            target.button = null;
            target.multiStateView = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
