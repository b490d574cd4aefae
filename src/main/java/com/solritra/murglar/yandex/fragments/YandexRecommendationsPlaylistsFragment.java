/*
 * Shows recommended playlists from loadHomePlaylists and returns YandexPlaylistTracksFragment,
 * which has shuffle off, as the tracks fragment class. The whole list comes from one request, and
 * onPlaylistsLoaded shows the empty state, the list or the error.
 */
package com.solritra.murglar.yandex.fragments;

import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BasePlaylistTracksFragment;
import com.solritra.murglar.common.fragments.BasePlaylistsFragment;
import com.solritra.murglar.common.library.PlaylistYnd;
import com.solritra.murglar.common.library.YandexMusicApi;
import com.solritra.murglar.common.views.YandexPlaylistItem;

import java.util.List;

import com.mikepenz.fastadapter.adapters.ModelAdapter;

import mpegts2.DeviceInfo;

public class YandexRecommendationsPlaylistsFragment extends BasePlaylistsFragment<PlaylistYnd, YandexPlaylistItem> {
    @Override
    protected void loadItems(ModelAdapter<PlaylistYnd, YandexPlaylistItem> adapter, boolean refresh) {
        // Only a first load shows the loading view while waiting.
        if (!refresh)
            showLoading();

        YandexMusicApi.loadHomePlaylists(getContext(), (exception, playlists) -> onPlaylistsLoaded(refresh, adapter, exception, playlists));
    }

    /**
     * On a refresh, hideRefreshing runs first whatever the outcome; resetList before add keeps a
     * reload from appending duplicates.
     */
    private void onPlaylistsLoaded(boolean refresh, ModelAdapter<PlaylistYnd, YandexPlaylistItem> adapter, Exception exception, List<PlaylistYnd> playlists) {
        if (refresh)
            hideRefreshing();
        if (exception == null) {
            if (playlists.isEmpty()) {
                showEmptyState();
            } else {
                resetList();
                adapter.add(playlists);
                showContent();
            }
        } else {
            showErrorState(exception);
        }
    }

    @Override
    public Class<? extends BasePlaylistTracksFragment<PlaylistYnd, ?, ?>> getTracksFragmentClass() {
        // Unlike the library playlists screen, this does not use the shuffle-enabled
        // YandexMyPlaylistTracksFragment.
        return YandexPlaylistTracksFragment.class;
    }

    @Override
    protected YandexPlaylistItem createItem(PlaylistYnd playlist) {
        // Recommended playlists are built with true as the second argument; library playlists use
        // false.
        return new YandexPlaylistItem(playlist, true);
    }

    @Override
    public String getTitle() {
        return DeviceInfo.getString(R.string.title_yandex_recommendations);
    }
}
