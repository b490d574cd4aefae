/*
 * Hosts the combined search results and routes their clicks. createSearchAdapter builds a
 * YandexSearchResultsAdapter for each query, with this fragment as its YandexSearchInterface. The
 * adapter's callbacks either queue tracks for playback or open another fragment through
 * openSearchResultList and openSearchResultItem, using a string key that the target screen reads.
 * Albums share the PLAYLISTS and PLAYLIST keys with playlists.
 */
package com.solritra.murglar.yandex.fragments;

import app.cache.TrackCacheManager;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BaseSearchFragment;
import com.solritra.murglar.common.library.ArtistYnd;
import com.solritra.murglar.common.library.BasePlaylist;
import com.solritra.murglar.common.library.BaseTrack;
import com.solritra.murglar.common.library.PlaylistYnd;
import com.solritra.murglar.yandex.adapters.YandexSearchInterface;
import com.solritra.murglar.yandex.adapters.YandexSearchResultsAdapter;

import java.util.List;

import mpegts2.DeviceInfo;

import app.player.MusicProvider;

public class YandexSearchFragment extends BaseSearchFragment implements YandexSearchInterface {

    /**
     * Set only by createSearchAdapter; createAdapter returns it as is, so it is null until the
     * first search.
     */
    private YandexSearchResultsAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_yandex_search;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return adapter;
    }

    @Override
    protected RecyclerView.Adapter createSearchAdapter(String query) {
        // Assigning and returning in one step keeps createAdapter in step with the adapter for the
        // latest query.
        return adapter = new YandexSearchResultsAdapter(this, query);
    }

    @Override
    public String getTitle() {
        return DeviceInfo.getString(R.string.title_yandex_search);
    }

    @Override
    public void onShowAllTracksClick(View view, List<? extends BaseTrack> tracks) {
        // Each key must match the one the target screen reads, e.g. YandexSearchArtistsFragment
        // reads "com.solritra.murglar.ARTISTS".
        openSearchResultList("com.solritra.murglar.TRACKS", tracks, YandexSearchTracksFragment.class);
    }

    @Override
    public void onTrackClick(View view, int position, List<? extends BaseTrack> tracks) {
        // The whole result list is handed to setQueue together with the tapped position; the last
        // argument comes from TrackCacheManager.isCacheEnabled for these tracks.
        MusicProvider.setQueue(getActivity(), tracks, position, TrackCacheManager.isCacheEnabled(false, tracks));
    }

    @Override
    public void onShowAllArtistsClick(View view, List<ArtistYnd> artists) {
        openSearchResultList("com.solritra.murglar.ARTISTS", artists, YandexSearchArtistsFragment.class);
    }

    @Override
    public void onArtistClick(View view, int position, List<ArtistYnd> artists) {
        // YandexArtistAlbumsFragment reads its artist from "com.solritra.murglar.ARTIST".
        openSearchResultItem("com.solritra.murglar.ARTIST", artists, position, YandexArtistAlbumsFragment.class);
    }

    @Override
    public void onShowAllPlaylistsClick(View view, List<PlaylistYnd> playlists) {
        openSearchResultList("com.solritra.murglar.PLAYLISTS", playlists, YandexSearchPlaylistsFragment.class);
    }

    @Override
    public void onPlaylistClick(View view, int position, List<PlaylistYnd> playlists) {
        // This is the same key YandexAlbumTracksFragment.openAlbum writes.
        openSearchResultItem("com.solritra.murglar.PLAYLIST", playlists, position, YandexPlaylistTracksFragment.class);
    }

    @Override
    public void onShowAllAlbumsClick(View view, List<? extends BasePlaylist> albums) {
        // YandexSearchAlbumsFragment reads its first page from PLAYLISTS, the same key the
        // playlist results use here.
        openSearchResultList("com.solritra.murglar.PLAYLISTS", albums, YandexSearchAlbumsFragment.class);
    }

    @Override
    public void onAlbumClick(View view, int position, List<? extends BasePlaylist> albums) {
        openSearchResultItem("com.solritra.murglar.PLAYLIST", albums, position, YandexAlbumTracksFragment.class);
    }
}
