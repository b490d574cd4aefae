/*
 * Shows the tracks of one album as a BasePlaylistTracksFragment. openAlbumTracks registers the
 * album with DownloadProvider and opens this fragment with the returned int id in its arguments.
 * loadTracksForPlaylist fetches the album's tracks, and onAlbumLoaded moves the screen into the
 * empty, content or error state. Shuffle is off here and is switched on in
 * DeezerMyAlbumTracksFragment.
 */
package com.solritra.murglar.deezer.fragments;

import android.os.Bundle;

import com.solritra.murglar.common.fragments.BasePlaylistTracksFragment;
import com.solritra.murglar.common.library.AlbumDzr;
import com.solritra.murglar.common.library.DeezerApi;
import com.solritra.murglar.common.library.TrackDzr;
import com.solritra.murglar.common.views.DeezerTrackItem;

import com.solritra.murglar.common.utils.DownloadProvider;

import com.solritra.murglar.common.interfaces.FragmentToActivityAction;

import com.mikepenz.fastadapter.adapters.ModelAdapter;

public class DeezerAlbumTracksFragment extends BasePlaylistTracksFragment<AlbumDzr, TrackDzr, DeezerTrackItem>
{
    /**
     * hideRefreshing runs only for a refresh, matching the skipped showLoading. The tracks come
     * from the album the request returns, not the one passed in. An empty track list shows the
     * empty state without calling resetList or add. Otherwise resetList runs before the tracks are
     * added, and showContent follows.
     */
    private void onAlbumLoaded(final boolean refresh, final ModelAdapter<TrackDzr, DeezerTrackItem> itemAdapter, final Exception exception, final AlbumDzr album)
    {
        if (refresh)
        {
            hideRefreshing();
        }
        if (exception == null)
        {
            if (album.getTracks().isEmpty())
            {
                showEmptyState();
                return;
            }
            resetList();
            itemAdapter.add(album.getTracks());
            showContent();
            return;
        }
        showErrorState(exception);
    }

    /**
     * Does nothing when there is no navigator. Only the album's int id from DownloadProvider goes
     * into the bundle, under the playlist key.
     */
    public static void openAlbumTracks(final FragmentToActivityAction navigator, final AlbumDzr album)
    {
        if (navigator == null)
        {
            return;
        }
        final int albumId = DownloadProvider.getInstance().put(album);
        final Bundle bundle = new Bundle();
        bundle.putInt("com.solritra.murglar.PLAYLIST", albumId);
        navigator.openFragment(DeezerAlbumTracksFragment.class, bundle);
    }

    /**
     * Track items here get true as the second constructor argument.
     */
    @Override
    protected DeezerTrackItem createItem(final TrackDzr dzr)
    {
        return new DeezerTrackItem(dzr, true);
    }

    @Override
    protected boolean isShuffleEnabled()
    {
        return false;
    }

    @Override
    protected void loadTracksForPlaylist(final ModelAdapter<TrackDzr, DeezerTrackItem> itemAdapter, final boolean refresh, final AlbumDzr album)
    {
        // A first load (refresh false) calls showLoading before the request, and a refresh skips it.
        // The same flag later decides whether hideRefreshing runs.
        if (!refresh)
        {
            showLoading();
        }
        DeezerApi.loadAlbumTracks(this.getContext(), (exception, loadedAlbum) -> this.onAlbumLoaded(refresh, itemAdapter, exception, loadedAlbum), album);
    }
}
