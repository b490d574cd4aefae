/*
 * Shows the tracks of one playlist. fillPlaylist loads the playlist, and onPlaylistLoaded shows
 * its tracks, the empty state or the error. Shuffle is off here; YandexMyPlaylistTracksFragment
 * turns it on.
 */
package com.solritra.murglar.yandex.fragments;

import com.solritra.murglar.common.fragments.BasePlaylistTracksFragment;
import com.solritra.murglar.common.library.PlaylistYnd;
import com.solritra.murglar.common.library.TrackYnd;
import com.solritra.murglar.common.library.YandexMusicApi;

import app.ui.YandexTrackItem;

import com.mikepenz.fastadapter.adapters.ModelAdapter;

public class YandexPlaylistTracksFragment extends BasePlaylistTracksFragment<PlaylistYnd, TrackYnd, YandexTrackItem> {
    @Override
    protected boolean isShuffleEnabled() {
        return false;
    }

    @Override
    protected void loadTracksForPlaylist(ModelAdapter<TrackYnd, YandexTrackItem> adapter, boolean refresh, PlaylistYnd playlist) {
        // Only a first load shows the loading view while waiting.
        if (!refresh)
            showLoading();

        // The filled playlist comes back as value, and its tracks are read from that object, not
        // from the playlist passed in.
        YandexMusicApi.fillPlaylist(getContext(), (exception, value) -> onPlaylistLoaded(refresh, adapter, exception, value), playlist);
    }

    /**
     * On a refresh, hideRefreshing runs in every outcome; resetList precedes add so the reload
     * replaces the list.
     */
    private void onPlaylistLoaded(boolean refresh, ModelAdapter<TrackYnd, YandexTrackItem> adapter, Exception exception, PlaylistYnd playlist) {
        if (refresh)
            hideRefreshing();
        if (exception == null) {
            if (playlist.getTracks().isEmpty()) {
                showEmptyState();
            } else {
                resetList();
                adapter.add(playlist.getTracks());
                showContent();
            }
        } else {
            showErrorState(exception);
        }
    }

    @Override
    protected YandexTrackItem createItem(TrackYnd track) {
        return new YandexTrackItem(track, true);
    }
}
