/*
 * The first page needs no request: loadItems shows the list stored in the registry. onLoadMore
 * fetches further pages with loadSearchAlbums and the search query, and each non-empty page is
 * appended. getTracksFragmentClass returns YandexAlbumTracksFragment, and the title is the query.
 */
package com.solritra.murglar.yandex.fragments;

import android.os.Bundle;

import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BasePlaylistTracksFragment;
import com.solritra.murglar.common.fragments.BasePlaylistsFragment;
import com.solritra.murglar.common.library.AlbumYnd;
import com.solritra.murglar.common.library.YandexMusicApi;
import com.solritra.murglar.common.views.YandexAlbumItem;

import java.util.List;

import com.mikepenz.fastadapter.adapters.ModelAdapter;

import mpegts2.DeviceInfo;

import com.solritra.murglar.common.utils.DownloadProvider;

/**
 * Full album search results. The first page comes from the registry under
 * "com.solritra.murglar.PLAYLISTS"; later pages are fetched with the search query.
 */
public class YandexSearchAlbumsFragment extends BasePlaylistsFragment<AlbumYnd, YandexAlbumItem> {

    @Override
    protected void loadItems(ModelAdapter<AlbumYnd, YandexAlbumItem> adapter, boolean refresh) {
        // Nothing is fetched here, so a refresh hides its indicator at once and then shows the
        // same registered list again.
        if (refresh)
            hideRefreshing();

        Bundle bundle = getArguments();

        // Missing arguments and a missing registry entry both end in the same no_data error state.
        if (bundle == null) {
            showErrorState(new IllegalStateException(DeviceInfo.getString(R.string.no_data)));
        } else {
            // The first page of results is handed over by the search screen via the registry
            List<AlbumYnd> list = DownloadProvider.getInstance().get(bundle.getInt("com.solritra.murglar.PLAYLISTS"));
            // getInt gives 0 for an absent key, so a bundle without the key still reaches the
            // registry, looking up id 0.
            if (list == null) {
                showErrorState(new IllegalStateException(DeviceInfo.getString(R.string.no_data)));
            } else if (list.isEmpty()) {
                showEmptyState();
            } else {
                resetList();
                adapter.add(list);
                showContent();
            }
        }
    }

    @Override
    protected boolean isPagingEnabled() {
        return true;
    }

    @Override
    protected void onLoadMore(ModelAdapter<AlbumYnd, YandexAlbumItem> adapter, int page) {
        // Without a query no further page can be requested, so reset is called instead.
        getSearchQuery().ifPresentOrElse(
                query -> loadSearchAlbums(adapter, page, query),
                this::reset
        );
    }

    private void loadSearchAlbums(ModelAdapter<AlbumYnd, YandexAlbumItem> adapter, int page, String query) {
        YandexMusicApi.loadSearchAlbums(getContext(), (exception, albums) -> onSearchAlbumsLoaded(adapter, exception, albums), query, page);
    }

    /**
     * An empty page or a failure calls reset and adds nothing; errors during paging never show the
     * error state.
     */
    private void onSearchAlbumsLoaded(ModelAdapter<AlbumYnd, YandexAlbumItem> adapter, Exception exception, List<AlbumYnd> albums) {
        if (exception == null) {
            if (albums.isEmpty()) {
                reset();
            } else {
                adapter.add(albums);
            }
        } else {
            reset();
        }
    }

    @Override
    public Class<? extends BasePlaylistTracksFragment<AlbumYnd, ?, ?>> getTracksFragmentClass() {
        return YandexAlbumTracksFragment.class;
    }

    @Override
    protected YandexAlbumItem createItem(AlbumYnd album) {
        // Built with true as the second argument, like the albums on an artist's screen; library
        // albums use false.
        return new YandexAlbumItem(album, true);
    }

    @Override
    public String getTitle() {
        return getSearchQuery().orElse("");
    }

    @Override
    public boolean isSearchable() {
        return false;
    }
}
