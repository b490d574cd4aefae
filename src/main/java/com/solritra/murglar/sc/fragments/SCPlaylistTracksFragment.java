/*
 * Shows the tracks of one playlist, fetched with a single LibrarySC.getPlaylistTracks request,
 * with shuffle off. loadTracksForPlaylist receives the playlist and drives the base fragment's
 * loading, empty, content and error states.
 */
package com.solritra.murglar.sc.fragments;

import androidx.annotation.NonNull;

import com.solritra.murglar.common.fragments.BasePlaylistTracksFragment;
import com.solritra.murglar.common.library.LibrarySC;
import com.solritra.murglar.common.library.PlaylistSC;
import com.solritra.murglar.common.library.TrackSC;

import app.ui.ScTrackItem;

import com.mikepenz.fastadapter.adapters.ModelAdapter;

public class SCPlaylistTracksFragment extends BasePlaylistTracksFragment<PlaylistSC, TrackSC, ScTrackItem> {

    @Override
    protected boolean isShuffleEnabled() {
        return false;
    }

    @Override
    protected ScTrackItem createItem(@NonNull TrackSC track) {
        return new ScTrackItem(track);
    }

    @Override
    protected void loadTracksForPlaylist(@NonNull ModelAdapter<TrackSC, ScTrackItem> adapter,
                                         boolean refresh,
                                         @NonNull PlaylistSC playlist) {
        // A non-refresh load shows the loading view first. A refresh keeps its indicator until the
        // callback runs.
        if (!refresh) {
            showLoading();
        }
        // The callback result exposes the tracks through getTracks. The call has no page argument,
        // so the whole playlist arrives in one request.
        LibrarySC.getPlaylistTracks(getContext(), (e, results) -> {
                    if (refresh) {
                        hideRefreshing();
                    }
                    if (e == null) {
                        if (results.getTracks().isEmpty()) {
                            showEmptyState();
                        } else {
                            // The list is reset only when tracks arrive. An empty playlist or a
                            // failed request leaves the old items and changes only the state
                            // shown.
                            resetList();
                            adapter.add(results.getTracks());
                            showContent();
                        }
                    } else {
                        showErrorState(e);
                    }
                },
                playlist
        );
    }
}
