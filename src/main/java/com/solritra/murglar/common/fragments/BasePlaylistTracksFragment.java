package com.solritra.murglar.common.fragments;

import android.os.Bundle;

import com.annimon.stream.Optional;
import com.mikepenz.fastadapter.adapters.ModelAdapter;
import com.solritra.murglar.R;
import com.solritra.murglar.common.library.BasePlaylist;
import com.solritra.murglar.common.library.BaseTrack;
import com.solritra.murglar.common.utils.DownloadProvider;
import com.solritra.murglar.common.views.BaseTrackItem;

import mpegts2.DeviceInfo;

/**
 * Shows the tracks of one playlist, which arrives as an integer id in the fragment arguments and
 * is looked up through DownloadProvider. Paging is off, so each load goes straight to
 * loadTracksForPlaylist with the resolved playlist. When there are no arguments or the lookup
 * gives nothing, the error state is shown instead and the title is empty.
 */
public abstract class BasePlaylistTracksFragment<PlaylistModel extends BasePlaylist<TrackModel>,
        TrackModel extends BaseTrack,
        TrackItem extends BaseTrackItem<TrackModel>>
        extends BaseTracksListFragment<TrackModel, TrackItem> {

    @Override
    public String getTitle() {
        return getPlaylistArgument()
                .map(BasePlaylist::getTitle)
                .orElse("");
    }

    @Override
    protected boolean isPagingEnabled() {
        return false;
    }

    @Override
    protected void loadItems(ModelAdapter<TrackModel, TrackItem> sender, boolean isSwiped) {
        // With no playlist the list switches to the error state, and tapping it shows the "select
        // playlist first" message.
        getPlaylistArgument().ifPresentOrElse(
                playlistModel -> onPlaylistLoaded(sender, isSwiped, playlistModel),
                this::showPlaylistError
        );
    }

    protected abstract void loadTracksForPlaylist(ModelAdapter<TrackModel, TrackItem> sender,
                                                  boolean isSwiped,
                                                  PlaylistModel model);

    private void onPlaylistLoaded(ModelAdapter<TrackModel, TrackItem> sender,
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
     * The id must have come from DownloadProvider.put, as BasePlaylistsFragment does when a
     * playlist is opened.
     */
    private Optional<PlaylistModel> getPlaylistArgument() {
        // A null result from DownloadProvider leaves the Optional empty, which loadItems treats as
        // a missing playlist.
        return Optional
                .ofNullable(getArguments())
                .map(BasePlaylistTracksFragment::readPlaylistId)
                .map(id -> DownloadProvider.getInstance().<PlaylistModel>get(id));
    }

    private static Integer readPlaylistId(Bundle args) {
        // getInt returns 0 when the key is absent, so a bundle without it still looks up id 0.
        return args.getInt("com.solritra.murglar.PLAYLIST");
    }
}
