/*
 * Shows the tracks of a search. loadItems puts the handed-over first page into the adapter, and
 * each onLoadMore asks YandexMusicApi for that page of the same query and appends it. An error, an
 * empty answer or an absent query calls reset instead. Shuffle is turned off, the screen has no
 * search of its own, and its title is the query, or empty without one.
 */
package com.solritra.murglar.yandex.fragments;

import android.os.Bundle;

import com.mikepenz.fastadapter.adapters.ModelAdapter;
import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BaseTracksListFragment;
import com.solritra.murglar.common.library.TrackYnd;
import com.solritra.murglar.common.library.YandexMusicApi;
import com.solritra.murglar.common.utils.DownloadProvider;

import app.ui.YandexTrackItem;

import java.util.List;

import mpegts2.DeviceInfo;

/**
 * Full track search results. The first page comes from the registry under
 * "com.solritra.murglar.TRACKS"; later pages are fetched with the search query.
 */
public class YandexSearchTracksFragment extends BaseTracksListFragment<TrackYnd, YandexTrackItem> {

    @Override
    protected void loadItems(ModelAdapter<TrackYnd, YandexTrackItem> adapter, boolean refresh) {
        // Nothing is fetched here, so a refresh hides its indicator at once and rereads the
        // registry list.
        if (refresh)
            hideRefreshing();

        Bundle bundle = getArguments();

        if (bundle == null) {
            showErrorState(new IllegalStateException(DeviceInfo.getString(R.string.no_data)));
        } else {
            // The first page of results is handed over by the search screen via the registry
            List<TrackYnd> list = DownloadProvider.getInstance().get(bundle.getInt("com.solritra.murglar.TRACKS"));
            // A missing "com.solritra.murglar.TRACKS" argument reads as id 0 through
            // Bundle.getInt. A null list shows the no-data error and an empty one shows the empty
            // state.
            if (list == null) {
                showErrorState(new IllegalStateException(DeviceInfo.getString(R.string.no_data)));
            } else if (list.isEmpty()) {
                showEmptyState();
            } else {
                // resetList runs first, so a refresh does not stack the registry page on the rows
                // already shown.
                resetList();
                adapter.add(list);
                showContent();
            }
        }
    }

    @Override
    protected void onLoadMore(ModelAdapter<TrackYnd, YandexTrackItem> adapter, int page) {
        // Without a query no page can be requested, so reset is called.
        getSearchQuery().ifPresentOrElse(
                query -> loadSearchTracks(adapter, page, query),
                this::reset
        );
    }

    private void loadSearchTracks(ModelAdapter<TrackYnd, YandexTrackItem> adapter, int page, String query) {
        YandexMusicApi.loadSearchTracks(getContext(), (exception, tracks) -> onSearchTracksLoaded(adapter, exception, tracks), query, page);
    }

    private void onSearchTracksLoaded(ModelAdapter<TrackYnd, YandexTrackItem> adapter, Exception exception, List<TrackYnd> tracks) {
        if (exception == null) {
            // An empty page and a failure both end in reset and add no rows.
            if (tracks.isEmpty()) {
                reset();
            } else {
                adapter.add(tracks);
            }
        } else {
            reset();
        }
    }

    @Override
    protected YandexTrackItem createItem(TrackYnd track) {
        return new YandexTrackItem(track, true);
    }

    @Override
    protected boolean isShuffleEnabled() {
        return false;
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
