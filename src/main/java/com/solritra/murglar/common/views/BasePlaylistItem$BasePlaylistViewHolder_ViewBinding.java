package com.solritra.murglar.common.views;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.solritra.murglar.R;

/**
 * Fills each holder field by looking up its id in the item view, typed as the field's class.
 */
public class BasePlaylistItem$BasePlaylistViewHolder_ViewBinding implements Unbinder {
    private BasePlaylistItem.BasePlaylistViewHolder viewHolder;

    public BasePlaylistItem$BasePlaylistViewHolder_ViewBinding(
            BasePlaylistItem.BasePlaylistViewHolder viewHolder,
            View view
    ) {
        this.viewHolder = viewHolder;
        // The ids here must match the @BindView ids on the holder fields, or the two ways of
        // binding diverge.
        viewHolder.title = viewbinding.ViewLookup.findRequiredViewAsType(view, R.id.title, "field 'title'", TextView.class);
        viewHolder.description = viewbinding.ViewLookup.findRequiredViewAsType(view, R.id.description, "field 'description'", TextView.class);
        viewHolder.tracksCount = viewbinding.ViewLookup.findRequiredViewAsType(view, R.id.tracks_count, "field 'tracksCount'", TextView.class);
        viewHolder.cover = viewbinding.ViewLookup.findRequiredViewAsType(view, R.id.cover, "field 'cover'", ImageView.class);
        viewHolder.downloadImageButton = viewbinding.ViewLookup.findRequiredViewAsType(view, R.id.download, "field 'downloadImageButton'", ImageButton.class);
    }

}
