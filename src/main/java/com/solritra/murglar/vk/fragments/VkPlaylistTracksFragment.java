/*
 * Shows the tracks of one VK playlist. Each load calls VkApi.loadPlaylistTracks with the playlist,
 * and the callback receives a PlaylistVk whose track list fills the adapter. Refreshing, loading,
 * empty and error states are switched around that call; shuffle is off unless a subclass enables
 * it.
 */
package com.solritra.murglar.vk.fragments;

import com.solritra.murglar.common.fragments.BasePlaylistTracksFragment;
import com.solritra.murglar.common.library.PlaylistVk;
import com.solritra.murglar.common.library.TrackVk;
import com.solritra.murglar.common.library.VkApi;

import app.ui.VkTrackItem;

import com.mikepenz.fastadapter.adapters.ModelAdapter;

public class VkPlaylistTracksFragment extends BasePlaylistTracksFragment<PlaylistVk, TrackVk, VkTrackItem> {

    @Override
    protected VkTrackItem createItem(final TrackVk object) {
        return new VkTrackItem(object);
    }

    @Override
    protected void loadTracksForPlaylist(final ModelAdapter<TrackVk, VkTrackItem> adapter, final boolean requested, final PlaylistVk playlist) {
        if (!requested) {
            // Loads that were not requested show the loading view before the call starts.
            showLoading();
        }
        VkApi.loadPlaylistTracks(getContext(), (exception, data) ->
                        onPlaylistTracksLoaded(requested, adapter, exception, data),
                playlist
        );
    }

    /**
     * The result arrives as a PlaylistVk, so emptiness is judged on its track list. Only a
     * requested refresh hides the refresh indicator. Clearing the list before adding means a
     * reload replaces the rows instead of appending them.
     */
    private void onPlaylistTracksLoaded(final boolean requested, final ModelAdapter<TrackVk, VkTrackItem> adapter,
                                        final Exception exception, final PlaylistVk data) {
        if (requested) {
            hideRefreshing();
        }
        if (exception == null) {
            if (data.getTracks().isEmpty()) {
                showEmptyState();
            } else {
                resetList();
                adapter.add(data.getTracks());
                showContent();
            }
        } else {
            // On error the adapter keeps whatever rows it already had.
            showErrorState(exception);
        }
    }

    @Override
    protected boolean isShuffleEnabled() {
        return false;
    }
}
