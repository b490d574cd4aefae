/*
 * Shows the albums saved in the library and returns YandexMyAlbumTracksFragment as the tracks
 * fragment class. A single loadLibraryAlbums reply fills the list through onAlbumsLoaded, which
 * picks the empty, content or error state.
 */
package com.solritra.murglar.yandex.fragments;

import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BasePlaylistTracksFragment;
import com.solritra.murglar.common.fragments.BasePlaylistsFragment;
import com.solritra.murglar.common.library.AlbumYnd;
import com.solritra.murglar.common.library.YandexMusicApi;
import com.solritra.murglar.common.views.YandexAlbumItem;

import java.util.List;

import com.mikepenz.fastadapter.adapters.ModelAdapter;

import mpegts2.DeviceInfo;

public class YandexMyAlbumsFragment extends BasePlaylistsFragment<AlbumYnd, YandexAlbumItem> {
    @Override
    protected void loadItems(ModelAdapter<AlbumYnd, YandexAlbumItem> adapter, boolean refresh) {
        // Only a first load shows the loading view while waiting.
        if (!refresh)
            showLoading();

        YandexMusicApi.loadLibraryAlbums(getContext(), (exception, albums) -> onAlbumsLoaded(refresh, adapter, exception, albums));
    }

    /**
     * hideRefreshing runs first on a refresh; resetList precedes add so reloaded albums replace
     * the list rather than append to it.
     */
    private void onAlbumsLoaded(boolean refresh, ModelAdapter<AlbumYnd, YandexAlbumItem> adapter, Exception exception, List<AlbumYnd> albums) {
        if (refresh)
            hideRefreshing();
        if (exception == null) {
            if (albums.isEmpty()) {
                showEmptyState();
            } else {
                resetList();
                adapter.add(albums);
                showContent();
            }
        } else {
            showErrorState(exception);
        }
    }

    @Override
    public Class<? extends BasePlaylistTracksFragment<AlbumYnd, ?, ?>> getTracksFragmentClass() {
        // Albums listed here get the shuffle-enabled track list, while album search results use
        // YandexAlbumTracksFragment.
        return YandexMyAlbumTracksFragment.class;
    }

    @Override
    protected YandexAlbumItem createItem(AlbumYnd album) {
        // The second argument is false here, while the search and artist screens build album items
        // with true.
        return new YandexAlbumItem(album, false);
    }

    @Override
    public String getTitle() {
        return DeviceInfo.getString(R.string.title_yandex_my_albums);
    }
}
