/*
 * Shows every cached track in one list, with no paging and no shuffle. Each load or swipe reads
 * the full list from TrackCacheManager. createItem wraps each track in the item class for its
 * concrete type.
 */
package com.solritra.murglar.common.fragments;

import app.cache.TrackCacheManager;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.BaseTrack;
import com.solritra.murglar.common.library.TrackDzr;
import com.solritra.murglar.common.library.TrackSC;
import com.solritra.murglar.common.library.TrackVk;
import com.solritra.murglar.common.library.TrackYnd;
import com.solritra.murglar.common.views.BaseTrackItem;
import com.solritra.murglar.common.views.DeezerTrackItem;

import app.ui.ScTrackItem;
import app.ui.VkTrackItem;
import app.ui.YandexTrackItem;

import com.mikepenz.fastadapter.adapters.ModelAdapter;

import java.util.List;

import mpegts2.DeviceInfo;

public class CachedTracksFragment extends BaseTracksListFragment<BaseTrack, BaseTrackItem<BaseTrack>> {

    @Override
    public String getTitle() {
        return DeviceInfo.getString(R.string.title_cache);
    }

    @Override
    protected BaseTrackItem createItem(BaseTrack model) {
        // Checked in this order; a track of any other type throws IllegalStateException naming its
        // class.
        if (model instanceof TrackVk) {
            return new VkTrackItem((TrackVk) model);
        }
        if (model instanceof TrackYnd) {
            return new YandexTrackItem((TrackYnd) model, true);
        }
        if (model instanceof TrackSC) {
            return new ScTrackItem((TrackSC) model);
        }
        if (model instanceof TrackDzr) {
            return new DeezerTrackItem((TrackDzr) model, true);
        }
        throw new IllegalStateException("Unknown track type in CacheFragment: " + model.getClass().getSimpleName());
    }

    @Override
    protected boolean isPagingEnabled() {
        return false;
    }

    @Override
    protected boolean isShuffleEnabled() {
        return false;
    }

    @Override
    protected void loadItems(ModelAdapter<BaseTrack, BaseTrackItem<BaseTrack>> itemAdapter, boolean isSwiped) {
        if (isSwiped) {
            // The swipe indicator is hidden before loading, since the read below is synchronous
            // here.
            hideRefreshing();
        }

        List<BaseTrack> cachedTracks = TrackCacheManager.getCachedTracks();

        // An empty cache empties the list and shows the empty state.
        if (cachedTracks.isEmpty()) {
            resetList();
            showEmptyState();
        } else {
            // Resetting first makes a reload replace the items instead of appending a second copy.
            resetList();
            itemAdapter.add(cachedTracks);
            showContent();
        }
    }
}
