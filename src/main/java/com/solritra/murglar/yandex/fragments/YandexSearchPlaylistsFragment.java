/*
 * Shows the playlists of a search. loadItems puts the handed-over first page into the adapter, and
 * with paging enabled each onLoadMore asks YandexMusicApi for that page of the same query and
 * appends what comes back. An error, an empty answer or an absent query calls reset and adds no
 * rows. A playlist opens in YandexPlaylistTracksFragment, the screen offers no search of its own,
 * and its title is the query.
 */
package com.solritra.murglar.yandex.fragments;

import android.os.Bundle;

import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BasePlaylistTracksFragment;
import com.solritra.murglar.common.fragments.BasePlaylistsFragment;
import com.solritra.murglar.common.library.PlaylistYnd;
import com.solritra.murglar.common.library.YandexMusicApi;
import com.solritra.murglar.common.views.YandexPlaylistItem;

import java.util.List;

import com.mikepenz.fastadapter.adapters.ModelAdapter;

import mpegts2.DeviceInfo;

import com.solritra.murglar.common.utils.DownloadProvider;

/**
 * Full playlist search results. The first page comes from the registry under
 * "com.solritra.murglar.PLAYLISTS"; later pages are fetched with the search query.
 */
public class YandexSearchPlaylistsFragment extends BasePlaylistsFragment<PlaylistYnd, YandexPlaylistItem> {

    @Override
    protected void loadItems(ModelAdapter<PlaylistYnd, YandexPlaylistItem> adapter, boolean refresh) {
        // Nothing is fetched here, so a pull to refresh hides its indicator at once and only
        // rereads the registry list.
        if (refresh)
            hideRefreshing();

        Bundle bundle = getArguments();

        if (bundle == null) {
            showErrorState(new IllegalStateException(DeviceInfo.getString(R.string.no_data)));
        } else {
            // The first page of results is handed over by the search screen via the registry
            List<PlaylistYnd> list = DownloadProvider.getInstance().get(bundle.getInt("com.solritra.murglar.PLAYLISTS"));
            // Bundle.getInt gives 0 for an absent key, so a missing argument is looked up as id 0.
            // A null list shows the same no-data error as missing arguments, while an empty one
            // shows the empty state.
            if (list == null) {
                showErrorState(new IllegalStateException(DeviceInfo.getString(R.string.no_data)));
            } else if (list.isEmpty()) {
                showEmptyState();
            } else {
                // resetList runs before the registry page is added, so on a refresh the page is
                // not added after the rows already shown.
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
    protected void onLoadMore(ModelAdapter<PlaylistYnd, YandexPlaylistItem> adapter, int page) {
        // The page number from the paging goes to the request unchanged. Without a query there is
        // nothing to fetch, so reset is called.
        getSearchQuery().ifPresentOrElse(
                query -> loadSearchPlaylists(adapter, page, query),
                this::reset
        );
    }

    private void loadSearchPlaylists(ModelAdapter<PlaylistYnd, YandexPlaylistItem> adapter, int page, String query) {
        YandexMusicApi.loadSearchPlaylists(getContext(), (exception, playlists) -> onSearchPlaylistsLoaded(adapter, exception, playlists), query, page);
    }

    private void onSearchPlaylistsLoaded(ModelAdapter<PlaylistYnd, YandexPlaylistItem> adapter, Exception exception, List<PlaylistYnd> playlists) {
        if (exception == null) {
            // An empty page and a failed request are handled alike: reset, with nothing added.
            if (playlists.isEmpty()) {
                reset();
            } else {
                adapter.add(playlists);
            }
        } else {
            reset();
        }
    }

    @Override
    public Class<? extends BasePlaylistTracksFragment<PlaylistYnd, ?, ?>> getTracksFragmentClass() {
        return YandexPlaylistTracksFragment.class;
    }

    @Override
    protected YandexPlaylistItem createItem(PlaylistYnd playlist) {
        return new YandexPlaylistItem(playlist, true);
    }

    @Override
    public String getTitle() {
        // With no query the title is an empty string rather than null.
        return getSearchQuery().orElse("");
    }

    @Override
    public boolean isSearchable() {
        return false;
    }
}
