/*
 * Looks up the five BasePlaylistViewHolder views by id in the row and assigns them. It stops with
 * an IllegalStateException naming the field if a view is absent or of the wrong type. unbind
 * clears only the holder reference.
 */
package com.solritra.murglar.common.views;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solritra.murglar.R;

/**
 * ButterKnife.bind finds this class from the holder's binary name plus _ViewBinding and calls the
 * (holder, View) constructor, so neither may be renamed.
 */
public class BasePlaylistItem$BasePlaylistViewHolder_ViewBinding implements Unbinder {
    private BasePlaylistItem.BasePlaylistViewHolder viewHolder;

    public BasePlaylistItem$BasePlaylistViewHolder_ViewBinding(
            BasePlaylistItem.BasePlaylistViewHolder viewHolder,
            View view
    ) {
        this.viewHolder = viewHolder;
        viewHolder.title = Utils.findRequiredViewAsType(view, R.id.title, "field 'title'", TextView.class);
        viewHolder.description = Utils.findRequiredViewAsType(view, R.id.description, "field 'description'", TextView.class);
        viewHolder.tracksCount = Utils.findRequiredViewAsType(view, R.id.tracks_count_text_view, "field 'tracksCount'", TextView.class);
        viewHolder.cover = Utils.findRequiredViewAsType(view, R.id.cover_image_view, "field 'cover'", ImageView.class);
        viewHolder.downloadImageButton = Utils.findRequiredViewAsType(view, R.id.download_image_button, "field 'downloadImageButton'", ImageButton.class);
    }

    @Override
    public void unbind() {
        viewHolder = null;
    }
}
