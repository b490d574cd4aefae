package com.solritra.murglar.common.fragments;

import android.os.Bundle;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.BasePlaylist;
import com.solritra.murglar.common.library.BaseTrack;
import com.solritra.murglar.common.views.BaseTrackItem;

import mpegts2.DeviceInfo;
import mpegts2.ObjectRegistry;

/**
 * Shows the tracks of one playlist, passed as a registry id in the arguments. Paging is off, so
 * loadTracksForPlaylist must deliver everything in one go.
 */
public abstract class BasePlaylistTracksFragment<PlaylistModel extends BasePlaylist<TrackModel>,
        TrackModel extends BaseTrack,
        TrackItem extends BaseTrackItem<TrackModel>>
        extends BaseTracksListFragment<TrackModel, TrackItem> {

    @Override
    public String getTitle() {
        return getPlaylistArgument()
                .h(BasePlaylist::getTitle)
                .k("");
    }

    @Override
    protected boolean isPagingEnabled() {
        return false;
    }

    @Override
    protected void loadItems(v6.c_2<TrackModel, TrackItem> sender, boolean isSwiped) {
        // If no playlist resolves, the list shows an error asking to select a playlist first.
        getPlaylistArgument().e(
                playlistModel -> onPlaylistLoaded(sender, isSwiped, playlistModel),
                this::showPlaylistError
        );
    }

    protected abstract void loadTracksForPlaylist(v6.c_2<TrackModel, TrackItem> sender,
                                                  boolean isSwiped,
                                                  PlaylistModel model);

    private void onPlaylistLoaded(v6.c_2<TrackModel, TrackItem> sender,
                                  boolean isSwiped,
                                  PlaylistModel model) {
        loadTracksForPlaylist(sender, isSwiped, model);
    }

    private void showPlaylistError() {
        showErrorState(new IllegalStateException(
                DeviceInfo.getString(R.string.select_playlist_first))
        );
    }

    /**
     * The id must have come from ObjectRegistry.put, as BasePlaylistsFragment does when a playlist
     * is opened.
     */
    private j0.d_2<PlaylistModel> getPlaylistArgument() {
        return j0.d_2
                .j(getArguments())
                .h(BasePlaylistTracksFragment::readPlaylistId)
                .h(ObjectRegistry::get);
    }

    /**
     * Bundle.getInt returns 0 when the key is absent, and that 0 is passed on as the id.
     */
    private static Integer readPlaylistId(Bundle args) {
        return args.getInt("com.solritra.murglar.PLAYLIST");
    }
}
