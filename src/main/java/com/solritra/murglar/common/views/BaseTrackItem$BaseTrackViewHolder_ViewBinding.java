package com.solritra.murglar.common.views;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solritra.murglar.R;

/**
 * Assigns every holder field from the row view by id.
 */
public class BaseTrackItem$BaseTrackViewHolder_ViewBinding implements Unbinder {
    private BaseTrackItem.BaseTrackViewHolder holder;

    public BaseTrackItem$BaseTrackViewHolder_ViewBinding(BaseTrackItem.BaseTrackViewHolder holder, View source) {
        this.holder = holder;
        // findRequiredView throws if the layout has no view with this id, so a wrong layout fails
        // at holder creation.
        holder.rootView = Utils.findRequiredView(source, R.id.item_root, "field 'rootView'");
        holder.title = Utils.c(source, R.id.item_track_title, "field 'title'", TextView.class);
        holder.artist = Utils.c(source, R.id.item_track_artist, "field 'artist'", TextView.class);
        holder.cover = Utils.c(source, R.id.item_track_cover, "field 'cover'", ImageView.class);
        holder.durationTextView = Utils.c(source, R.id.item_track_duration, "field 'durationTextView'", TextView.class);
        holder.downloadImageButton = Utils.c(source, R.id.item_track_download_button, "field 'downloadImageButton'", ImageButton.class);
        holder.menuImageButton = Utils.c(source, R.id.item_track_menu_button, "field 'menuImageButton'", ImageButton.class);
        holder.lyricsIndicatorImageView = Utils.c(source, R.id.item_track_indicator_lyrics, "field 'lyricsIndicatorImageView'", ImageView.class);
        holder.cacheIndicatorImageView = Utils.c(source, R.id.item_track_indicator_cache, "field 'cacheIndicatorImageView'", ImageView.class);
        holder.premiumIndicatorImageView = Utils.c(source, R.id.item_track_indicator_premium, "field 'premiumIndicatorImageView'", ImageView.class);
        holder.fileSizeAndBitrate = Utils.c(source, R.id.item_track_filesizebitrate, "field 'fileSizeAndBitrate'", TextView.class);
        holder.playingIndicator = Utils.c(source, R.id.item_track_indicator_playing, "field 'playingIndicator'", EqualizerView.class);
    }

    /**
     * Only drops the holder reference; the holder's view fields stay assigned.
     */
    @Override
    public void unbind() {
        holder = null;
    }
}
