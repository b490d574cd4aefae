package com.solritra.murglar.common.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.solritra.murglar.R;

/**
 * Fills each holder field by looking up its id in the item view, typed as the field's class.
 */
public class BaseArtistItem$BaseArtistViewHolder_ViewBinding implements Unbinder {
    private BaseArtistItem.BaseArtistViewHolder viewHolder;

    public BaseArtistItem$BaseArtistViewHolder_ViewBinding(
            BaseArtistItem.BaseArtistViewHolder viewHolder,
            View view
    ) {
        this.viewHolder = viewHolder;
        // The ids here must match the @BindView ids on the holder fields, or the two ways of
        // binding diverge.
        viewHolder.rootView = viewbinding.ViewLookup.findRequiredViewAsType(view, R.id.root_view, "field 'rootView'", ViewGroup.class);
        viewHolder.title = viewbinding.ViewLookup.findRequiredViewAsType(view, R.id.title, "field 'title'", TextView.class);
        viewHolder.albumsQuantity = viewbinding.ViewLookup.findRequiredViewAsType(view, R.id.albums_quantity, "field 'albumsQuantity'", TextView.class);
        viewHolder.cover = viewbinding.ViewLookup.findRequiredViewAsType(view, R.id.cover, "field 'cover'", ImageView.class);
        viewHolder.tracksQuantity = viewbinding.ViewLookup.findRequiredViewAsType(view, R.id.tracks_quantity, "field 'tracksQuantity'", TextView.class);
        viewHolder.menuImageButton = viewbinding.ViewLookup.findRequiredViewAsType(view, R.id.menu, "field 'menuImageButton'", ImageButton.class);
    }

}
