/*
 * Searches VK tracks for the text typed into the host's search box. Each keystroke restarts a 700
 * ms timer. When it fires, the text is handed to the UI thread, and setQuery reloads only if the
 * text differs from the current query, ignoring case. The first page is requested with 0 and
 * replaces the shown rows. onLoadMore passes the page number in that position and appends the
 * results, and reset() ends paging on an empty or failed page.
 */
package com.solritra.murglar.vk.fragments;

import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BaseTracksListFragment;
import com.solritra.murglar.common.library.AppUtils;
import com.solritra.murglar.common.library.TrackVk;
import com.solritra.murglar.common.library.VkApi;

import app.ui.VkTrackItem;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;

import mpegts2.DeviceInfo;

import com.mikepenz.fastadapter.adapters.ModelAdapter;

public class VkSearchFragment extends BaseTracksListFragment<TrackVk, VkTrackItem> {

    /**
     * Starts empty, so the first loadItems shows the empty state without a request. Only setQuery
     * replaces it.
     */
    private String query = "";
    /**
     * Replaced on every keystroke, because a cancelled java.util.Timer cannot schedule new tasks.
     */
    private Timer searchTimer = new Timer();

    @Override
    public String getTitle() {
        return DeviceInfo.getString(R.string.title_vk_search);
    }

    @Override
    protected VkTrackItem createItem(TrackVk track) {
        return new VkTrackItem(track);
    }

    @Override
    protected void loadItems(ModelAdapter<TrackVk, VkTrackItem> adapter, boolean refresh) {
        // An empty query clears the list and any refresh spinner instead of searching.
        if (query.isEmpty()) {
            showEmptyState();
            hideRefreshing();
            resetList();
        } else {
            // The full loading state is used only for non-refresh loads, such as the first one or
            // one started by a query change.
            if (!refresh) {
                showLoading();
            }

            VkApi.searchTracks(getContext(), (e, tracks) -> showResults(refresh, adapter, e, tracks), query, 0);
        }
    }

    @Override
    protected void onLoadMore(ModelAdapter<TrackVk, VkTrackItem> adapter, int page) {
        // Uses the same query as the first page, so further pages always continue the current
        // search.
        VkApi.searchTracks(getContext(), (e, tracks) -> appendResults(adapter, e, tracks), query, page);
    }

    private void showResults(boolean refresh, ModelAdapter<TrackVk, VkTrackItem> adapter, Exception e, List<TrackVk> tracks) {
        if (refresh) {
            hideRefreshing();
        }

        if (e == null) {
            // An empty result shows the empty state without calling resetList.
            if (tracks.isEmpty()) {
                showEmptyState();
            } else {
                resetList();
                adapter.add(tracks);
                showContent();
            }
        } else {
            showErrorState(e);
        }
    }

    private void appendResults(ModelAdapter<TrackVk, VkTrackItem> adapter, Exception e, List<TrackVk> tracks) {
        if (e == null) {
            if (tracks.isEmpty()) {
                reset();
            } else {
                adapter.add(tracks);
            }
        } else {
            // A failed page ends paging like an empty one, so the footer does not load for ever.
            reset();
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // wait until typing pauses before searching
        searchTimer.cancel();
        // Cancelling drops the pending search. For example, typing a then b quickly schedules a,
        // cancels it on b, and runs only ab, 700 ms after the last key.
        searchTimer = new Timer();
        searchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's background thread, so setQuery is passed through
                // AppUtils.runOnUiThread before it touches the list.
                AppUtils.runOnUiThread(() -> setQuery(newText));
            }
        }, 700);

        return true;
    }

    private void setQuery(String newText) {
        // A change of case only, such as Rock after rock, does not start a new search.
        if (newText.equalsIgnoreCase(query)) {
            return;
        }

        query = newText;
        // Loads with refresh set to false, so the loading state is shown instead of the refresh
        // indicator.
        loadItems(modelAdapter, false);
    }

    @Override
    protected boolean isShuffleEnabled() {
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A search still waiting for typing to pause is dropped with the view; the next keystroke
        // makes a new Timer.
        searchTimer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host may be absent. When it is present, the last query is written back into its
        // search box on return.
        if (navigator != null) {
            // An empty query is sent as null.
            navigator.setSearchQuery(StringUtils.isEmpty(query) ? null : query);
        }
    }
}
