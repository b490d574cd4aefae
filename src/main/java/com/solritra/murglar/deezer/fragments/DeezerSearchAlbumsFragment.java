/*
 * Lists album search results and extends them page by page. loadItems reads the handed-over first
 * page without any network call and picks the error, empty or content state. When the base class
 * asks for more, onLoadMore calls DeezerApi.searchAlbums with the current query and index, and
 * onAlbumsLoaded appends the reply. A tapped album opens DeezerAlbumTracksFragment.
 */
package com.solritra.murglar.deezer.fragments;

import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BasePlaylistTracksFragment;
import com.solritra.murglar.common.fragments.BasePlaylistsFragment;
import com.solritra.murglar.common.library.AlbumDzr;
import com.solritra.murglar.common.library.DeezerApi;
import com.solritra.murglar.common.views.DeezerAlbumItem;

import java.util.List;

import com.mikepenz.fastadapter.adapters.ModelAdapter;

import mpegts2.DeviceInfo;
import com.solritra.murglar.common.utils.DownloadProvider;

/**
 * Album search results. The first page comes from DownloadProvider under the PLAYLISTS key, which is
 * also used by the playlist search list. Later pages are fetched by query.
 */
public class DeezerSearchAlbumsFragment extends BasePlaylistsFragment<AlbumDzr, DeezerAlbumItem> {

    @Override
    protected void loadItems(ModelAdapter<AlbumDzr, DeezerAlbumItem> itemAdapter, boolean forced) {
        // The first-page lookup is synchronous, so a forced refresh can end its indicator right
        // away.
        if (forced) hideRefreshing();
        if (getArguments() != null) {
            // the first page of results is handed over by id
            List<AlbumDzr> items = DownloadProvider.getInstance().get(getArguments().getInt("com.solritra.murglar.PLAYLISTS"));
            // A missing key makes Bundle.getInt return 0. Whatever the id, a null lookup shows the
            // same failed-to-open error as having no arguments at all, while an empty list gets
            // the empty state.
            if (items == null) {
                showErrorState(new IllegalStateException(DeviceInfo.getString(R.string.failed_to_open_all_items)));
            } else if (items.isEmpty()) {
                showEmptyState();
            } else {
                resetList();
                itemAdapter.add(items);
                showContent();
            }
        } else {
            showErrorState(new IllegalStateException(DeviceInfo.getString(R.string.failed_to_open_all_items)));
        }
    }

    @Override
    protected DeezerAlbumItem createItem(AlbumDzr item) {
        return new DeezerAlbumItem(item, true);
    }

    @Override
    protected boolean isPagingEnabled() {
        return true;
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    @Override
    public Class<? extends BasePlaylistTracksFragment<AlbumDzr, ?, ?>> getTracksFragmentClass() {
        return DeezerAlbumTracksFragment.class;
    }

    @Override
    protected void onLoadMore(ModelAdapter<AlbumDzr, DeezerAlbumItem> itemAdapter, int index) {
        // Without a query there is nothing to search for, so paging goes straight to reset instead
        // of calling the API.
        getSearchQuery().ifPresentOrElse(query -> searchAlbums(itemAdapter, index, query), () -> reset());
    }

    private void searchAlbums(ModelAdapter<AlbumDzr, DeezerAlbumItem> itemAdapter, int index, String query) {
        DeezerApi.searchAlbums(getContext(), (error, albums) -> onAlbumsLoaded(itemAdapter, error, albums), query, index);
    }

    private void onAlbumsLoaded(ModelAdapter<AlbumDzr, DeezerAlbumItem> itemAdapter, Exception error, List<AlbumDzr> items) {
        // Both an error and an empty page end in reset rather than an error state. Items already
        // added are not removed here.
        if (error == null && !items.isEmpty()) {
            itemAdapter.add(items);
        } else {
            reset();
        }
    }

    @Override
    public String getTitle() {
        // With no query the title is an empty string.
        return getSearchQuery().orElse("");
    }
}
