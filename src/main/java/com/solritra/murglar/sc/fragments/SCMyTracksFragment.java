/*
 * Shows the tracks from LibrarySC.getMyTracks under the uploads title, with shuffle and paging on.
 * loadItems fetches page 0 and sets the screen state. onLoadMore appends each later page and stops
 * paging on an empty page or an error.
 */
package com.solritra.murglar.sc.fragments;

import androidx.annotation.NonNull;

import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BaseTracksListFragment;
import com.solritra.murglar.common.library.LibrarySC;
import com.solritra.murglar.common.library.TrackSC;

import app.ui.ScTrackItem;

import com.mikepenz.fastadapter.adapters.ModelAdapter;

import mpegts2.DeviceInfo;

public class SCMyTracksFragment extends BaseTracksListFragment<TrackSC, ScTrackItem> {

    @NonNull
    @Override
    public String getTitle() {
        return DeviceInfo.getString(R.string.uploads);
    }

    @Override
    protected ScTrackItem createItem(@NonNull TrackSC track) {
        return new ScTrackItem(track);
    }

    @Override
    protected boolean isShuffleEnabled() {
        return true;
    }

    @Override
    protected void loadItems(@NonNull ModelAdapter<TrackSC, ScTrackItem> adapter, boolean refresh) {
        // A non-refresh load shows the loading view first. Only a refresh has an indicator for the
        // callback to hide.
        if (!refresh) {
            showLoading();
        }
        // Page 0 is requested here. onLoadMore reuses the same call with its page number.
        LibrarySC.getMyTracks(getContext(), (e, results) -> {
                    if (refresh) {
                        hideRefreshing();
                    }
                    if (e == null) {
                        if (results.isEmpty()) {
                            showEmptyState();
                        } else {
                            // The old items are reset only once a non-empty first page is in hand.
                            // An empty or failed result keeps them and only switches the state
                            // view.
                            resetList();
                            adapter.add(results);
                            showContent();
                        }
                    } else {
                        showErrorState(e);
                    }
                },
                0
        );
    }

    /**
     * An empty page ends paging through reset, and so does a failed request.
     */
    @Override
    protected void onLoadMore(@NonNull ModelAdapter<TrackSC, ScTrackItem> adapter, int page) {
        // Later pages are appended after the rows already shown, without touching the loading or
        // refresh state. Example: page 1 lands below page 0's rows, and page 2 below those.
        LibrarySC.getMyTracks(getContext(), (e, results) -> {
                    if (e == null) {
                        if (results.isEmpty()) {
                            reset();
                        } else {
                            adapter.add(results);
                        }
                    } else {
                        reset();
                    }
                },
                page
        );
    }
}
