/*
 * Row for a Yandex Music album that the user can add to or remove from the library.
 * SubscribablePlaylistItem provides the menu and callback flow. This class plugs in the
 * YandexMusicApi library calls, the menu resource and the share text, and it fills the year and
 * track count labels.
 */
package com.solritra.murglar.common.views;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.AlbumYnd;
import com.solritra.murglar.common.library.YandexMusicApi;

import java.util.List;

public class YandexAlbumItem extends SubscribablePlaylistItem<AlbumYnd> {

    /**
     * addable is true in lists that offer adding the album, false in the user's own albums.
     */
    public YandexAlbumItem(AlbumYnd album, boolean addable) {
        // addable is the opposite of the parent's subscribed flag. With true, the album starts
        // outside the library and the menu offers add.
        super(album, !addable);
    }

    @Override
    protected PlaylistAction<AlbumYnd> getRemoveAction() {
        return YandexMusicApi::removeAlbumFromLibrary;
    }

    @Override
    protected PlaylistAction<AlbumYnd> getAddAction() {
        return YandexMusicApi::addAlbumToLibrary;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.content_short_yandex;
    }

    @Override
    protected String getClipText(AlbumYnd playlist) {
        // The share text is the album id appended to the album path of the service's web address.
        return String.format("https://music.yandex.com/album/%s", playlist.getId());
    }

    @Override
    public void bindView(BasePlaylistViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);

        AlbumYnd album = getPlaylist();

        holder.description.setText(album.getAlbumYear());
        holder.tracksCount.setText(album.getTracksCountText());
    }
}
