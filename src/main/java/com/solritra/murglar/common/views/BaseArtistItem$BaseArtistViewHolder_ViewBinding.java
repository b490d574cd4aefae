/*
 * Assigns each view field of BaseArtistViewHolder by looking up its id in the row view.
 * Utils.findRequiredViewAsType throws an IllegalStateException naming the quoted field when that
 * view is missing or has another type. unbind only forgets the holder; the view fields it set stay
 * assigned.
 */
package com.solritra.murglar.common.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solritra.murglar.R;

/**
 * Keep this name and the (holder, View) constructor as they are: ButterKnife.bind loads this class
 * by appending _ViewBinding to the holder's binary class name.
 */
public class BaseArtistItem$BaseArtistViewHolder_ViewBinding implements Unbinder {
    private BaseArtistItem.BaseArtistViewHolder viewHolder;

    public BaseArtistItem$BaseArtistViewHolder_ViewBinding(
            BaseArtistItem.BaseArtistViewHolder viewHolder,
            View view
    ) {
        this.viewHolder = viewHolder;
        viewHolder.rootView = Utils.findRequiredViewAsType(view, R.id.root, "field 'rootView'", ViewGroup.class);
        viewHolder.title = Utils.findRequiredViewAsType(view, R.id.title, "field 'title'", TextView.class);
        viewHolder.albumsQuantity = Utils.findRequiredViewAsType(view, R.id.albums_quantity_text_view, "field 'albumsQuantity'", TextView.class);
        viewHolder.cover = Utils.findRequiredViewAsType(view, R.id.cover_image_view, "field 'cover'", ImageView.class);
        viewHolder.tracksQuantity = Utils.findRequiredViewAsType(view, R.id.tracks_quantity_text_view, "field 'tracksQuantity'", TextView.class);
        viewHolder.menuImageButton = Utils.findRequiredViewAsType(view, R.id.menu_image_button, "field 'menuImageButton'", ImageButton.class);
    }

    @Override
    public void unbind() {
        viewHolder = null;
    }
}
