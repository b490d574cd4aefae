/*
 * loadItems reads the stored track list under the TRACKS argument and shows it without making a
 * request. onLoadMore calls LibrarySC.searchTracks for each later page and appends results until a
 * page is empty or fails. The title is the search query, or empty when there is none. The screen
 * reports itself as not searchable.
 */
package com.solritra.murglar.sc.fragments;

import androidx.annotation.NonNull;

import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BaseTracksListFragment;
import com.solritra.murglar.common.library.LibrarySC;
import com.solritra.murglar.common.library.TrackSC;
import com.solritra.murglar.common.utils.DownloadProvider;

import app.ui.ScTrackItem;

import java.util.List;

import com.mikepenz.fastadapter.adapters.ModelAdapter;

import mpegts2.DeviceInfo;

/**
 * Full list of track results. The first page comes from DownloadProvider under the id passed by the
 * search screen; later pages are searched by query. Shuffle is off.
 */
public class SCSearchTracksFragment extends BaseTracksListFragment<TrackSC, ScTrackItem> {

    @NonNull
    @Override
    public String getTitle() {
        return getSearchQuery().orElse("");
    }

    @Override
    protected boolean isShuffleEnabled() {
        return false;
    }

    @Override
    protected ScTrackItem createItem(@NonNull TrackSC track) {
        return new ScTrackItem(track);
    }

    @Override
    protected void loadItems(@NonNull ModelAdapter<TrackSC, ScTrackItem> adapter, boolean refresh) {
        // A refresh only hides the indicator, and the same stored list is shown again without
        // fetching.
        if (refresh) {
            hideRefreshing();
        }
        if (getArguments() != null) {
            // Bundle.getInt returns 0 when the TRACKS key is absent, so the lookup then uses id 0.
            int id = getArguments().getInt("com.solritra.murglar.TRACKS");
            List<TrackSC> list = DownloadProvider.getInstance().get(id);
            // A null lookup becomes an unknown-error state, while an empty list shows the empty
            // state.
            if (list == null) {
                showErrorState(new IllegalStateException(DeviceInfo.getString(R.string.unknown_error)));
            } else {
                if (list.isEmpty()) {
                    showEmptyState();
                } else {
                    resetList();
                    adapter.add(list);
                    showContent();
                }
            }
        } else {
            showErrorState(new IllegalStateException(DeviceInfo.getString(R.string.unknown_error)));
        }
    }

    @Override
    protected void onLoadMore(@NonNull ModelAdapter<TrackSC, ScTrackItem> adapter, int page) {
        // Without a query, later pages cannot be fetched, so paging ends through reset.
        this.getSearchQuery().ifPresentOrElse(
                s -> searchTracks(adapter, page, s),
                this::reset
        );
    }

    private void searchTracks(@NonNull ModelAdapter<TrackSC, ScTrackItem> adapter,
                              int page, @NonNull String searchString) {

        LibrarySC.searchTracks(getContext(), (e, results) -> appendTrackResults(adapter, e, results), searchString, page);
    }

    private void appendTrackResults(@NonNull ModelAdapter<TrackSC, ScTrackItem> adapter,
                                    Exception e, List<TrackSC> results) {
        // An error or an empty page ends paging, and any other page is appended. Example: a page
        // with 0 results calls reset.
        if (e == null && !results.isEmpty()) {
            adapter.add(results);
        } else {
            reset();
        }
    }

    @Override
    public boolean isSearchable() {
        return false;
    }
}
