/*
 * Lists playlist search results and extends them page by page. loadItems reads the handed-over
 * first page with no network call and chooses the error, empty or content state. On each request
 * for more, onLoadMore sends the query and index to DeezerApi.searchPlaylists, and
 * onPlaylistsLoaded appends what comes back. A tapped playlist opens DeezerPlaylistTracksFragment,
 * which has shuffle off.
 */
package com.solritra.murglar.deezer.fragments;

import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BasePlaylistTracksFragment;
import com.solritra.murglar.common.fragments.BasePlaylistsFragment;
import com.solritra.murglar.common.library.DeezerApi;
import com.solritra.murglar.common.library.PlaylistDzr;
import com.solritra.murglar.common.views.DeezerPlaylistItem;

import java.util.List;

import com.mikepenz.fastadapter.adapters.ModelAdapter;

import mpegts2.DeviceInfo;
import com.solritra.murglar.common.utils.DownloadProvider;

/**
 * Playlist search results. The first page comes from DownloadProvider under the PLAYLISTS key, which
 * is also used by album search. Later pages are fetched by query.
 */
public class DeezerSearchPlaylistsFragment extends BasePlaylistsFragment<PlaylistDzr, DeezerPlaylistItem> {

    @Override
    protected void loadItems(ModelAdapter<PlaylistDzr, DeezerPlaylistItem> itemAdapter, boolean forced) {
        // Nothing is awaited here, so a forced refresh ends its indicator before the list is
        // rebuilt.
        if (forced) hideRefreshing();
        if (getArguments() != null) {
            // the first page of results is handed over by id
            List<PlaylistDzr> items = DownloadProvider.getInstance().get(getArguments().getInt("com.solritra.murglar.PLAYLISTS"));
            // A null lookup gets the same failed-to-open error as absent arguments.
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
    protected DeezerPlaylistItem createItem(PlaylistDzr item) {
        return new DeezerPlaylistItem(item, true);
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
    public Class<? extends BasePlaylistTracksFragment<PlaylistDzr, ?, ?>> getTracksFragmentClass() {
        // Playlist taps open the shuffle-off playlist track list, not the album one.
        return DeezerPlaylistTracksFragment.class;
    }

    @Override
    protected void onLoadMore(ModelAdapter<PlaylistDzr, DeezerPlaylistItem> itemAdapter, int index) {
        // An absent query ends paging through reset without any request.
        getSearchQuery().ifPresentOrElse(query ->
                searchPlaylists(itemAdapter, index, query), () -> reset());
    }

    private void searchPlaylists(ModelAdapter<PlaylistDzr, DeezerPlaylistItem> itemAdapter, int index, String query) {
        DeezerApi.searchPlaylists(getContext(), (error, playlists) -> onPlaylistsLoaded(itemAdapter, error, playlists), query, index);
    }

    private void onPlaylistsLoaded(ModelAdapter<PlaylistDzr, DeezerPlaylistItem> itemAdapter, Exception error, List<PlaylistDzr> items) {
        // index comes from the base class. An error or an empty reply resets instead of appending,
        // and no error state is shown.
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
