/*
 * Row for a Yandex Music playlist that the user can add to or remove from the library. It reuses
 * the menu and callback flow of SubscribablePlaylistItem with YandexMusicApi calls and its own
 * share text.
 */
package com.solritra.murglar.common.views;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.PlaylistYnd;
import com.solritra.murglar.common.library.YandexMusicApi;

public class YandexPlaylistItem extends SubscribablePlaylistItem<PlaylistYnd> {

    /**
     * addable is true in lists that offer adding the playlist, false in the user's own playlists.
     */
    public YandexPlaylistItem(PlaylistYnd playlist, boolean addable) {
        // The flag is inverted: a playlist offered for adding starts unsubscribed.
        super(playlist, !addable);
    }

    @Override
    protected PlaylistAction<PlaylistYnd> getRemoveAction() {
        return YandexMusicApi::removePlaylistFromLibrary;
    }

    @Override
    protected PlaylistAction<PlaylistYnd> getAddAction() {
        return YandexMusicApi::addPlaylistToLibrary;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.content_short_yandex;
    }

    @Override
    protected String getClipText(PlaylistYnd playlist) {
        // The share text takes two ids: the playlist's artist id sits in the users path segment,
        // then the playlist id follows.
        return String.format("https://music.yandex.com/users/%s/playlists/%s", playlist.getArtistId(), playlist.getId());
    }
}
