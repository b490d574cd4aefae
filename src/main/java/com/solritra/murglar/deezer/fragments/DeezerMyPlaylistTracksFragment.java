/*
 * Shows the tracks of one playlist with shuffle enabled, and DeezerMyPlaylistsFragment names this
 * class as its tracks fragment. loadTracksForPlaylist requests the playlist's tracks, and
 * onPlaylistLoaded sets the empty, content or error state from the returned playlist.
 */
package com.solritra.murglar.deezer.fragments;

import com.solritra.murglar.common.fragments.BasePlaylistTracksFragment;
import com.solritra.murglar.common.library.DeezerApi;
import com.solritra.murglar.common.library.PlaylistDzr;
import com.solritra.murglar.common.library.TrackDzr;
import com.solritra.murglar.common.views.DeezerTrackItem;

import com.mikepenz.fastadapter.adapters.ModelAdapter;

public class DeezerMyPlaylistTracksFragment extends BasePlaylistTracksFragment<PlaylistDzr, TrackDzr, DeezerTrackItem>
{
    @Override
    protected DeezerTrackItem createItem(TrackDzr dzr)
    {
        return new DeezerTrackItem(dzr, true);
    }

    /**
     * hideRefreshing runs only for a refresh. Tracks are read from the playlist the request
     * returns. An empty track list shows the empty state without resetList, and otherwise
     * resetList runs before the tracks are added.
     */
    private void onPlaylistLoaded(boolean refresh, ModelAdapter<TrackDzr, DeezerTrackItem> adapter, Exception exception, PlaylistDzr playlist)
    {
        if (refresh) hideRefreshing();
        if (exception == null)
        {
            if (playlist.getTracks().isEmpty())
            {
                showEmptyState();
                return;
            }
            resetList();
            adapter.add(playlist.getTracks());
            showContent();
        } else
        {
            showErrorState(exception);
        }
    }

    @Override
    protected boolean isShuffleEnabled()
    {
        return true;
    }

    @Override
    protected void loadTracksForPlaylist(ModelAdapter<TrackDzr, DeezerTrackItem> adapter, boolean refresh, PlaylistDzr playlist)
    {
        // A refresh skips showLoading. The flag also decides whether hideRefreshing runs when
        // the result arrives.
        if (!refresh) showLoading();

        DeezerApi.loadPlaylistTracks(getContext(), (e, p) -> onPlaylistLoaded(refresh, adapter, e, p), playlist);
    }
}
