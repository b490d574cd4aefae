/*
 * Row for a Yandex Music artist that the user can add to or remove from the library. The menu
 * shows subscribe or unsubscribe according to a local flag. Each entry calls YandexMusicApi, whose
 * callback sets the flag on success and shows a toast. bindView adds album and track count labels,
 * and unbindView clears them.
 */
package com.solritra.murglar.common.views;

import android.content.Context;
import android.view.Menu;
import android.widget.Toast;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.ArtistYnd;
import com.solritra.murglar.common.library.YandexMusicApi;

import mpegts2.DeviceInfo;

import java.util.List;

public class YandexArtistItem extends BaseArtistItem<ArtistYnd> {

    /**
     * The opposite of the constructor's addable (true in lists that offer adding, false in the
     * user's own artists), then changed only by a successful add or remove callback.
     */
    private boolean subscribed;

    public YandexArtistItem(ArtistYnd artist, boolean addable) {
        super(artist);
        this.subscribed = !addable;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.content_short_only_subscribe_yandex;
    }

    @Override
    protected void populateMenu(Menu menu, ArtistYnd artist) {
        menu.findItem(R.id.unsubscribe).setVisible(subscribed);
        menu.findItem(R.id.subscribe).setVisible(!subscribed);
    }

    @Override
    protected boolean handleMenuAction(Context context, ArtistYnd artist, int menuId) {
        switch (menuId) {
            case R.id.subscribe: {
                YandexMusicApi.addArtistToLibrary(context, (e, v) -> onAddDone(context, artist, e, v), artist);
                return true;
            }
            case R.id.unsubscribe: {
                YandexMusicApi.removeArtistFromLibrary(context, (e, v) -> onRemoveDone(context, artist, e, v), artist);
                return true;
            }
            default: {
                return super.handleMenuAction(context, artist, menuId);
            }
        }
    }

    @Override
    protected String getClipText(ArtistYnd artist) {
        // The share text is the artist id appended to the artist path of the service's web
        // address.
        return String.format("https://music.yandex.com/artist/%s", artist.getId());
    }

    private void onRemoveDone(Context context, ArtistYnd artist, Exception exception, Boolean removed) {
        // An exception stops the && before the Boolean is read, so a failed call leaves subscribed
        // as it was. The toast names the artist in either case.
        removed = (exception == null) && removed;
        if (removed) {
            this.subscribed = false;
        }
        Toast.makeText(context, DeviceInfo.getString(removed ? R.string.unsubscribe_done : R.string.unsubscribe_fail, artist.getName()), Toast.LENGTH_SHORT).show();
    }

    private void onAddDone(Context context, ArtistYnd artist, Exception exception, Boolean added) {
        // Only a call with no exception and a true result marks the artist as subscribed.
        added = (exception == null) && added;
        if (added) {
            this.subscribed = true;
        }
        Toast.makeText(context, DeviceInfo.getString(added ? R.string.subscribe_done : R.string.subscribe_fail, artist.getName()), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void bindView(BaseArtistViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);

        ArtistYnd artist = getArtist();

        // Each label gets a string resource filled through DeviceInfo.getString with one of the
        // artist's counts.
        holder.albumsQuantity.setText(DeviceInfo.getString(R.string.playlist_short_tracks_dd, artist.getAlbumCount()));
        holder.tracksQuantity.setText(DeviceInfo.getString(R.string.artist_short_quantity_dd, artist.getTrackCount()));
    }

    @Override
    public void unbindView(BaseArtistViewHolder holder) {
        super.unbindView(holder);

        // Both labels are emptied so that a reused holder does not show this artist's counts.
        holder.albumsQuantity.setText(null);
        holder.tracksQuantity.setText(null);
    }
}
