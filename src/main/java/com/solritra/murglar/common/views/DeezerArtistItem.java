package com.solritra.murglar.common.views;

import android.content.Context;
import android.view.Menu;
import android.widget.Toast;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.ArtistDzr;
import com.solritra.murglar.common.library.DeezerApi;

import mpegts2.DeviceInfo;

import java.util.List;

/**
 * Artist row with a locally kept favourite flag that decides which of add or remove is shown.
 */
public class DeezerArtistItem extends BaseArtistItem<ArtistDzr> {

    /**
     * The opposite of the constructor's addable (true in lists that offer adding, false in the
     * user's own artists), then changed only by a successful add or remove callback.
     */
    private boolean subscribed;

    public DeezerArtistItem(ArtistDzr artist, boolean addable) {
        super(artist);
        this.subscribed = !addable;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.content_short_only_subscribe_deezer;
    }

    @Override
    protected void populateMenu(Menu menu, ArtistDzr artist) {
        // Both ids must exist in the menu resource, or this throws.
        menu.findItem(R.id.action_delete).setVisible(subscribed);
        menu.findItem(R.id.action_add).setVisible(!subscribed);
    }

    @Override
    protected boolean handleMenuAction(Context context, ArtistDzr artist, int menuId) {
        switch (menuId) {
            case R.id.action_add: {
                DeezerApi.addArtistFavorite(context, (e, v) -> onAddDone(context, artist, e, v), artist);
                return true;
            }
            case R.id.action_delete: {
                DeezerApi.removeArtistFavorite(context, (e, v) -> onRemoveDone(context, artist, e, v), artist);
                return true;
            }
            default: {
                // Any other id goes to the base handler.
                return super.handleMenuAction(context, artist, menuId);
            }
        }
    }

    @Override
    protected String getClipText(ArtistDzr artist) {
        return String.format("https://www.deezer.com/artist/%s", artist.getId());
    }

    private void onRemoveDone(Context context, ArtistDzr artist, Exception exception, Boolean removed) {
        // Any exception counts as failure.
        removed = (exception == null) && removed;
        if (removed) {
            this.subscribed = false;
        }
        Toast.makeText(context, DeviceInfo.getString(removed ? R.string.unsubscribe_done : R.string.unsubscribe_fail, artist.getName()), Toast.LENGTH_SHORT).show();
    }

    private void onAddDone(Context context, ArtistDzr artist, Exception exception, Boolean added) {
        added = (exception == null) && added;
        if (added) {
            this.subscribed = true;
        }
        Toast.makeText(context, DeviceInfo.getString(added ? R.string.subscribe_done : R.string.subscribe_fail, artist.getName()), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void bindView(BaseArtistViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);

        holder.albumsQuantity.setText(DeviceInfo.getString(R.string.playlist_short_tracks_dd, getArtist().getAlbumCount()));
    }

    @Override
    public void unbindView(BaseArtistViewHolder holder) {
        super.unbindView(holder);

        // Cleared so a recycled holder shows no count from a previous artist.
        holder.albumsQuantity.setText(null);
    }
}
