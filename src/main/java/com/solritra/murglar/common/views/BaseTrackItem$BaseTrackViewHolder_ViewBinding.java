/*
 * Fills each view field of a track row's holder by looking up its child view in the row by id and,
 * for typed fields, casting it to the field's type. ButterKnife.bind in the holder's constructor
 * finds this class by name and runs this constructor, so every field is set before bindView
 * touches it. Each lookup uses findRequiredView, which throws with the quoted field description
 * when the layout lacks that id, so a missing view fails when the holder is created.
 */
package com.solritra.murglar.common.views;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solritra.murglar.R;

public class BaseTrackItem$BaseTrackViewHolder_ViewBinding implements Unbinder {
    private BaseTrackItem.BaseTrackViewHolder holder;

    public BaseTrackItem$BaseTrackViewHolder_ViewBinding(BaseTrackItem.BaseTrackViewHolder holder, View source) {
        this.holder = holder;
        // rootView stays an untyped View, since the tint code in BaseTrackItem only calls
        // background tint setters on it.
        holder.rootView = Utils.findRequiredView(source, R.id.root, "field 'rootView'");
        holder.title = Utils.findRequiredViewAsType(source, R.id.title_text_view, "field 'title'", TextView.class);
        holder.artist = Utils.findRequiredViewAsType(source, R.id.artist_text_view, "field 'artist'", TextView.class);
        holder.cover = Utils.findRequiredViewAsType(source, R.id.cover_image_view, "field 'cover'", ImageView.class);
        holder.durationTextView = Utils.findRequiredViewAsType(source, R.id.duration_text_view, "field 'durationTextView'", TextView.class);
        holder.downloadImageButton = Utils.findRequiredViewAsType(source, R.id.download_image_button, "field 'downloadImageButton'", ImageButton.class);
        holder.menuImageButton = Utils.findRequiredViewAsType(source, R.id.menu_image_button, "field 'menuImageButton'", ImageButton.class);
        holder.lyricsIndicatorImageView = Utils.findRequiredViewAsType(source, R.id.lyrics_indicator_image_view, "field 'lyricsIndicatorImageView'", ImageView.class);
        holder.cacheIndicatorImageView = Utils.findRequiredViewAsType(source, R.id.cache_indicator_image_view, "field 'cacheIndicatorImageView'", ImageView.class);
        holder.premiumIndicatorImageView = Utils.findRequiredViewAsType(source, R.id.premium_indicator_image_view, "field 'premiumIndicatorImageView'", ImageView.class);
        holder.fileSizeAndBitrate = Utils.findRequiredViewAsType(source, R.id.file_size_and_bitrate_text_view, "field 'fileSizeAndBitrate'", TextView.class);
        holder.playingIndicator = Utils.findRequiredViewAsType(source, R.id.playing_indicator, "field 'playingIndicator'", EqualizerView.class);
    }

    @Override
    public void unbind() {
        // Drops only this binder's reference; the holder's view fields keep their values.
        holder = null;
    }
}
