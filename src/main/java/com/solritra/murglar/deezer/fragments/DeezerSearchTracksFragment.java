/*
 * Lists track search results with shuffle off and extends them page by page. loadItems takes the
 * handed-over first page from DownloadProvider and chooses the error, empty or content state. Each
 * later request goes through onLoadMore to DeezerApi.searchTracks with the query and index, and
 * onTracksSearched appends the reply.
 */
package com.solritra.murglar.deezer.fragments;

import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BaseTracksListFragment;
import com.solritra.murglar.common.library.DeezerApi;
import com.solritra.murglar.common.library.TrackDzr;
import com.solritra.murglar.common.views.DeezerTrackItem;

import java.util.List;

import com.mikepenz.fastadapter.adapters.ModelAdapter;

import mpegts2.DeviceInfo;
import com.solritra.murglar.common.utils.DownloadProvider;

/**
 * Track search results. The first page comes from DownloadProvider under the TRACKS key, and later
 * pages are fetched by query.
 */
public class DeezerSearchTracksFragment
        extends BaseTracksListFragment<TrackDzr, DeezerTrackItem> {

    @Override
    protected void loadItems(ModelAdapter<TrackDzr, DeezerTrackItem> itemAdapter, boolean forced) {
        // The first page needs no request, so a forced refresh ends its indicator at once.
        if (forced) hideRefreshing();
        if (getArguments() != null) {
            // the first page of results is handed over by id
            List<TrackDzr> items = DownloadProvider.getInstance().get(getArguments().getInt("com.solritra.murglar.TRACKS"));
            // Null from the lookup and missing arguments both show the failed-to-open error.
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
    protected boolean isShuffleEnabled() {
        return false;
    }

    @Override
    protected DeezerTrackItem createItem(TrackDzr item) {
        return new DeezerTrackItem(item, true);
    }

    @Override
    public boolean isSearchable() {
        return false;
    }
    @Override
    protected void onLoadMore(ModelAdapter<TrackDzr, DeezerTrackItem> itemAdapter, int index) {
        // No query means no request; paging is ended through reset.
        getSearchQuery().ifPresentOrElse(query -> searchTracks(itemAdapter, index, query), () -> reset());
    }

    private void searchTracks(ModelAdapter<TrackDzr, DeezerTrackItem> itemAdapter, int index, String query) {
        DeezerApi.searchTracks(getContext(), (error, tracks) -> onTracksSearched(itemAdapter, error, tracks), query, index);
    }

    private void onTracksSearched(ModelAdapter<TrackDzr, DeezerTrackItem> itemAdapter, Exception error, List<TrackDzr> items) {
        // Only a successful non-empty page is appended. Otherwise reset runs, and the tracks
        // already listed are not touched here.
        if (error == null && !items.isEmpty()) {
            itemAdapter.add(items);
        } else {
            reset();
        }
    }

    @Override
    public String getTitle() {
        // Unlike the other search lists, a missing query falls back to the search-tracks string
        // rather than an empty title.
        return getSearchQuery().orElse(DeviceInfo.getString(R.string.search_tracks_text));
    }
}
