/*
 * Shows the user's favorite Deezer tracks in one unpaged list with shuffle enabled. loadItems asks
 * DeezerApi.getFavoriteTracks for the whole list. onTracksLoaded runs from the callback and picks
 * the error, empty or content state, and for a forced load it also ends the pull-to-refresh
 * indicator.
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

public class DeezerMyTracksFragment extends BaseTracksListFragment<TrackDzr, DeezerTrackItem> {


    @Override
    protected void loadItems(ModelAdapter<TrackDzr, DeezerTrackItem> itemAdapter, boolean forced) {
        // Only a non-forced load calls showLoading before the request; a forced refresh keeps
        // the current view until the callback runs.
        if (!forced) showLoading();
        DeezerApi.getFavoriteTracks(getContext(), (error, tracks) -> onTracksLoaded(forced, itemAdapter, error, tracks));
    }

    private void onTracksLoaded(boolean forced, ModelAdapter<TrackDzr, DeezerTrackItem> itemAdapter, Exception error, List<TrackDzr> items) {
        // The refresh indicator is hidden before the outcome is checked, so it stops on error,
        // empty and success alike.
        if (forced) hideRefreshing();
        if (error != null) {
            showErrorState(error);
        } else if (items.isEmpty()) {
            showEmptyState();
        } else {
            // Only a non-empty result reaches resetList and add, so an error or empty reply leaves
            // the adapter's current items untouched.
            resetList();
            itemAdapter.add(items);
            showContent();
        }
    }

    @Override
    protected boolean isShuffleEnabled() {
        return true;
    }

    @Override
    protected boolean isPagingEnabled() {
        // With paging off, the list from the single favorites request is all that is shown.
        return false;
    }

    @Override
    protected DeezerTrackItem createItem(TrackDzr item) {
        return new DeezerTrackItem(item, false);
    }

    @Override
    public String getTitle() {
        return DeviceInfo.getString(R.string.my_music_tracks);
    }
}
