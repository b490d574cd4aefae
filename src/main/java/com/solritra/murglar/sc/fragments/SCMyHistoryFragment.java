/*
 * Shows the track list from LibrarySC.getHistory in one unpaged request, with shuffle off.
 * loadItems updates the base fragment's loading, empty, content and error states from the
 * callback.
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

public class SCMyHistoryFragment extends BaseTracksListFragment<TrackSC, ScTrackItem> {

    @NonNull
    @Override
    public String getTitle() {
        return DeviceInfo.getString(R.string.history_option);
    }

    @Override
    protected ScTrackItem createItem(@NonNull TrackSC track) {
        return new ScTrackItem(track);
    }

    @Override
    protected boolean isShuffleEnabled() {
        return false;
    }

    @Override
    protected boolean isPagingEnabled() {
        // Paging is off, so getHistory is called without a page argument and its single result is
        // the whole list.
        return false;
    }

    @Override
    protected void loadItems(@NonNull ModelAdapter<TrackSC, ScTrackItem> adapter, boolean refresh) {
        // A load that is not a refresh shows the loading state first. A refresh keeps its
        // indicator until the callback hides it.
        if (!refresh) {
            showLoading();
        }
        LibrarySC.getHistory(getContext(), (e, results) -> {
                    if (refresh) {
                        hideRefreshing();
                    }
                    if (e == null) {
                        if (results.isEmpty()) {
                            showEmptyState();
                        } else {
                            // The list is reset only when non-empty results arrive. An empty or
                            // failed load leaves the current items in place and changes only the
                            // state shown.
                            resetList();
                            adapter.add(results);
                            showContent();
                        }
                    } else {
                        showErrorState(e);
                    }
                }
        );
    }
}
