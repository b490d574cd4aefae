/*
 * Search screen for this source. It builds an SCSearchResultsAdapter for each query and acts as
 * that adapter's host, turning clicks into playback or navigation. A track click queues the whole
 * list of track results from the clicked position. Playlist and album clicks open
 * SCPlaylistTracksFragment for the chosen item, and show-all clicks open the matching full-results
 * fragment.
 */
package com.solritra.murglar.sc.fragments;

import app.cache.TrackCacheManager;
import app.player.MusicProvider;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BaseSearchFragment;
import com.solritra.murglar.common.library.BasePlaylist;
import com.solritra.murglar.common.library.BaseTrack;
import com.solritra.murglar.sc.adapters.SCSearchInterface;
import com.solritra.murglar.sc.adapters.SCSearchResultsAdapter;

import java.util.List;

import mpegts2.DeviceInfo;

public class SCSearchFragment extends BaseSearchFragment implements SCSearchInterface {

    /**
     * Holds the adapter for the latest query, and is null until createSearchAdapter has run.
     */
    private SCSearchResultsAdapter resultsAdapter;

    @NonNull
    @Override
    public String getTitle() {
        return DeviceInfo.getString(R.string.search);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search_sc;
    }

    @NonNull
    @Override
    protected RecyclerView.Adapter createSearchAdapter(@NonNull String query) {
        // The new adapter is stored, so createAdapter hands back this same instance.
        return resultsAdapter = new SCSearchResultsAdapter(this, query);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return resultsAdapter;
    }

    @Override
    public void onTrackClick(View view, int position, @NonNull List<? extends BaseTrack> models) {
        // The whole result list is queued with position as the start index. The cache flag is
        // computed by TrackCacheManager for this list.
        MusicProvider.setQueue(getActivity(), models, position, TrackCacheManager.isCacheEnabled(false, models));
    }

    @Override
    public void onAlbumClick(View view, int position, @NonNull List<? extends BasePlaylist> models) {
        // Albums and playlists both use the PLAYLIST key and open the same tracks fragment.
        openSearchResultItem(
                "com.solritra.murglar.PLAYLIST",
                models,
                position,
                SCPlaylistTracksFragment.class
        );
    }

    @Override
    public void onPlaylistClick(View view, int position, @NonNull List<? extends BasePlaylist> models) {
        openSearchResultItem(
                "com.solritra.murglar.PLAYLIST",
                models,
                position,
                SCPlaylistTracksFragment.class
        );
    }

    @Override
    public void onShowAllPlaylistsClick(View view, @NonNull List<? extends BasePlaylist> models) {
        // The PLAYLISTS key is the argument that SCSearchPlaylistsFragment, and through it
        // SCSearchAlbumsFragment, reads in loadItems to get the first page.
        openSearchResultList(
                "com.solritra.murglar.PLAYLISTS",
                models,
                SCSearchPlaylistsFragment.class
        );
    }

    @Override
    public void onShowAllAlbumsClick(View view, @NonNull List<? extends BasePlaylist> models) {
        openSearchResultList(
                "com.solritra.murglar.PLAYLISTS",
                models,
                SCSearchAlbumsFragment.class
        );
    }

    @Override
    public void onShowAllTracksClick(View view, @NonNull List<? extends BaseTrack> models) {
        // TRACKS is the argument key that SCSearchTracksFragment reads in loadItems.
        openSearchResultList(
                "com.solritra.murglar.TRACKS",
                models,
                SCSearchTracksFragment.class
        );
    }
}
