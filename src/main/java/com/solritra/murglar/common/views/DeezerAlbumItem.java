/*
 * Row for a Deezer album that the user can add to or remove from favorites.
 * SubscribablePlaylistItem supplies the menu and callback flow. This class plugs in the DeezerApi
 * favorite calls, the menu resource and the share text. It also adds a year and a track count to
 * the row.
 */
package com.solritra.murglar.common.views;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.AlbumDzr;
import com.solritra.murglar.common.library.DeezerApi;

import java.util.List;

public class DeezerAlbumItem extends SubscribablePlaylistItem<AlbumDzr> {

    /**
     * addable is true in lists that offer adding the album, false in the user's own albums.
     */
    public DeezerAlbumItem(AlbumDzr album, boolean addable) {
        // The parent takes a subscribed flag, so addable is inverted. An album offered for adding
        // starts unsubscribed, and its menu shows add rather than delete.
        super(album, !addable);
    }

    @Override
    protected PlaylistAction<AlbumDzr> getRemoveAction() {
        return DeezerApi::removeAlbumFavorite;
    }

    @Override
    protected PlaylistAction<AlbumDzr> getAddAction() {
        return DeezerApi::addAlbumFavorite;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.content_short_deezer;
    }

    @Override
    protected String getClipText(AlbumDzr playlist) {
        // The album id is appended to the album path of the service's web address.
        return String.format("https://www.deezer.com/album/%s", playlist.getId());
    }

    @Override
    public void bindView(BasePlaylistViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);

        AlbumDzr album = getPlaylist();

        holder.description.setText(album.getAlbumYear());
        holder.tracksCount.setText(album.getTracksCountText());
    }
}
