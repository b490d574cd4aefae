/*
 * Shows combined Deezer search results and routes every tap. createSearchAdapter builds a
 * DeezerSearchResultsAdapter for the query with this fragment as its DeezerSearchInterface, and
 * the adapter calls back into the click methods. Single items open a detail fragment through
 * openSearchResultItem. Show-all buttons pass the whole section to a per-type list fragment
 * through openSearchResultList. A tapped track starts playback.
 */
package com.solritra.murglar.deezer.fragments;

import app.cache.TrackCacheManager;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.player.MusicProvider;

import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BaseSearchFragment;
import com.solritra.murglar.common.library.ArtistDzr;
import com.solritra.murglar.common.library.BasePlaylist;
import com.solritra.murglar.common.library.BaseTrack;
import com.solritra.murglar.common.library.PlaylistDzr;
import com.solritra.murglar.deezer.adapters.DeezerSearchInterface;
import com.solritra.murglar.deezer.adapters.DeezerSearchResultsAdapter;

import java.util.List;

import mpegts2.DeviceInfo;

public class DeezerSearchFragment extends BaseSearchFragment implements DeezerSearchInterface {

    /**
     * This is set only by createSearchAdapter, so createAdapter returns null until a search
     * adapter has been built.
     */
    private DeezerSearchResultsAdapter searchAdapter;

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return searchAdapter;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_deezersearch;
    }

    @Override
    public String getTitle() {
        return DeviceInfo.getString(R.string.deezer);
    }

    @Override
    protected RecyclerView.Adapter createSearchAdapter(String query) {
        searchAdapter = new DeezerSearchResultsAdapter(this, query);
        return searchAdapter;
    }

    @Override
    public void onShowAllPlaylistsClick(View view, List<PlaylistDzr> items) {
        openSearchResultList("com.solritra.murglar.PLAYLISTS", items, DeezerSearchPlaylistsFragment.class);
    }

    @Override
    public void onPlaylistClick(View view, int position, List<PlaylistDzr> items) {
        // Playlists and albums share the PLAYLIST key; the target class decides which fragment
        // reads it.
        openSearchResultItem("com.solritra.murglar.PLAYLIST", items, position, DeezerPlaylistTracksFragment.class);
    }

    @Override
    public void onArtistClick(View view, int position, List<ArtistDzr> items) {
        openSearchResultItem("com.solritra.murglar.ARTIST", items, position, DeezerArtistAlbumsFragment.class);
    }

    @Override
    public void onTrackClick(View view, int position, List<? extends BaseTrack> items) {
        // Queues the whole section starting at the tapped position.
        // TrackCacheManager.isCacheEnabled, called with false and these tracks, decides the cache
        // flag.
        MusicProvider.setQueue(getActivity(), items, position, TrackCacheManager.isCacheEnabled(false, items));
    }

    @Override
    public void onShowAllArtistsClick(View view, List<ArtistDzr> items) {
        // The ARTISTS key here must match the one DeezerSearchArtistsFragment reads its first page
        // from.
        openSearchResultList("com.solritra.murglar.ARTISTS", items, DeezerSearchArtistsFragment.class);
    }

    @Override
    public void onAlbumClick(View view, int position, List<? extends BasePlaylist> items) {
        openSearchResultItem("com.solritra.murglar.PLAYLIST", items, position, DeezerAlbumTracksFragment.class);
    }

    @Override
    public void onShowAllAlbumsClick(View view, List<? extends BasePlaylist> items) {
        // Album results use the PLAYLISTS key too, the same key DeezerSearchAlbumsFragment reads
        // its first page from.
        openSearchResultList("com.solritra.murglar.PLAYLISTS", items, DeezerSearchAlbumsFragment.class);
    }

    @Override
    public void onShowAllTracksClick(View view, List<? extends BaseTrack> items) {
        openSearchResultList("com.solritra.murglar.TRACKS", items, DeezerSearchTracksFragment.class);
    }

}
