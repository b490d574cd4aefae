package com.solritra.murglar.deezer.adapters;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.solritra.murglar.R;
import com.kennyc.view.MultiStateView;

import binding.ViewFinder;

/**
 * Fills the holder's four view fields from the inflated row and clears them again on unbind.
 */
public class DeezerSearchResultsAdapter$SearchResultViewHolder_ViewBinding implements Unbinder
{
    private DeezerSearchResultsAdapter.SearchResultViewHolder target;

    public DeezerSearchResultsAdapter$SearchResultViewHolder_ViewBinding(final DeezerSearchResultsAdapter.SearchResultViewHolder target, final View view)
    {
        this.target = target;
        target.title = ViewFinder.findRequiredView(view, R.id.title, "field 'title'", TextView.class);
        target.recyclerView = ViewFinder.findRequiredView(view, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
        target.button = ViewFinder.findRequiredView(view, R.id.button, "field 'button'", FrameLayout.class);
        target.multiStateView = ViewFinder.findRequiredView(view, R.id.multi_state_view, "field 'multiStateView'", MultiStateView.class);
    }

    /**
     * Works only once: the first call nulls the fields so the holder drops its view references.
     * Any later call throws IllegalStateException.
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
