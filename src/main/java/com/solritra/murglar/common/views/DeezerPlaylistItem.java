/*
 * Row for a Deezer playlist that the user can add to or remove from favorites. It takes its menu
 * and callback flow from SubscribablePlaylistItem and plugs in the DeezerApi playlist favorite
 * calls and the share text. Unlike the album row, it shows no description or count.
 */
package com.solritra.murglar.common.views;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.PlaylistDzr;
import com.solritra.murglar.common.library.DeezerApi;

import java.util.List;

public class DeezerPlaylistItem extends SubscribablePlaylistItem<PlaylistDzr> {

    /**
     * addable is true in lists that offer adding the playlist, false in the user's own playlists.
     */
    public DeezerPlaylistItem(PlaylistDzr playlist, boolean addable) {
        // addable is inverted into the parent's subscribed flag. With true, the row starts
        // unsubscribed and offers add.
        super(playlist, !addable);
    }

    @Override
    protected PlaylistAction<PlaylistDzr> getRemoveAction() {
        return DeezerApi::removePlaylistFavorite;
    }

    @Override
    protected PlaylistAction<PlaylistDzr> getAddAction() {
        return DeezerApi::addPlaylistFavorite;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.content_short_deezer;
    }

    @Override
    protected String getClipText(PlaylistDzr playlist) {
        return String.format("https://www.deezer.com/playlist/%s", playlist.getId());
    }

    @Override
    public void bindView(BasePlaylistViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);

        // Both labels are set to empty text on every bind, so text left in a reused holder by an
        // earlier bind does not show.
        holder.description.setText("");
        holder.tracksCount.setText("");
    }
}
