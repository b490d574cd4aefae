/*
 * Base class for VK track lists whose data comes from a loader that each subclass supplies.
 * loadItems asks that loader for offset 0 and shows the result in place of the current rows.
 * onLoadMore passes the page number as the offset and appends the results, and reset() ends paging
 * after an empty or failed page. createTracksLoader is called again for every load, so a subclass
 * may return a new lambda or method reference each time.
 */
package com.solritra.murglar.vk.fragments;

import android.content.Context;

import com.solritra.murglar.common.fragments.BaseTracksListFragment;
import com.solritra.murglar.common.library.TrackVk;

import com.annimon.stream.function.BiConsumer;

import app.ui.VkTrackItem;

import java.util.List;

import com.mikepenz.fastadapter.adapters.ModelAdapter;

abstract public class VkTracksFragment extends BaseTracksListFragment<TrackVk, VkTrackItem> {

    @Override
    protected void loadItems(ModelAdapter<TrackVk, VkTrackItem> adapter, boolean refresh) {
        if (!refresh) {
            showLoading();
        }

        // Without a refresh, the full loading state covers the list until showResults runs.
        createTracksLoader().load(getContext(), (e, tracks) -> showResults(refresh, adapter, e, tracks), 0);
    }

    @Override
    protected void onLoadMore(ModelAdapter<TrackVk, VkTrackItem> adapter, int page) {
        // The page number goes into the loader's offset parameter unchanged. Subclasses that
        // ignore the offset must also turn paging off.
        createTracksLoader().load(getContext(), (e, tracks) -> appendResults(adapter, e, tracks), page);
    }

    @Override
    protected VkTrackItem createItem(TrackVk track) {
        return new VkTrackItem(track);
    }

    private void showResults(boolean refresh, ModelAdapter<TrackVk, VkTrackItem> adapter, Exception e, List<TrackVk> tracks) {
        // The refresh indicator is hidden only for refreshes.
        if (refresh) {
            hideRefreshing();
        }

        if (e == null) {
            if (tracks.isEmpty()) {
                showEmptyState();
            } else {
                // resetList is called only when there are new rows to show.
                resetList();
                adapter.add(tracks);
                showContent();
            }
        } else {
            showErrorState(e);
        }
    }

    /**
     * A failed page, like an empty one, calls reset(), so paging ends instead of loading for ever.
     */
    private void appendResults(ModelAdapter<TrackVk, VkTrackItem> adapter, Exception e, List<TrackVk> tracks) {
        if (e == null) {
            // An empty page calls reset().
            if (tracks.isEmpty()) {
                reset();
            } else {
                adapter.add(tracks);
            }
        } else {
            reset();
        }
    }

    /**
     * Called once for every load or page request.
     */
    protected abstract TracksLoader createTracksLoader();

    @FunctionalInterface
    protected interface TracksLoader {
        /**
         * The callback gets an exception on failure and a track list otherwise. showResults and
         * appendResults read the tracks only when the exception is null.
         */
        void load(Context context, BiConsumer<Exception, List<TrackVk>> callback, int offset);
    }
}
