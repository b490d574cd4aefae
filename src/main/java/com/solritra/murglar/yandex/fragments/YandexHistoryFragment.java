/*
 * Shows the listening history as a paged track list. loadItems fetches page 0, and onTracksLoaded
 * either replaces the list or shows the empty or error state. onLoadMore fetches the page number
 * the base class asks for, and onTracksPageLoaded appends it. Shuffle is off.
 */
package com.solritra.murglar.yandex.fragments;

import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BaseTracksListFragment;
import com.solritra.murglar.common.library.TrackYnd;
import com.solritra.murglar.common.library.YandexMusicApi;

import app.ui.YandexTrackItem;

import java.util.List;

import com.mikepenz.fastadapter.adapters.ModelAdapter;

import mpegts2.DeviceInfo;

public class YandexHistoryFragment extends BaseTracksListFragment<TrackYnd, YandexTrackItem> {

    @Override
    protected void loadItems(ModelAdapter<TrackYnd, YandexTrackItem> adapter, boolean refresh) {
        // Only a first load shows the loading view while waiting.
        if (!refresh)
            showLoading();

        // The trailing 0 is the page number, so a first load or a refresh always starts from the
        // first page.
        YandexMusicApi.loadHistoryTracks(getContext(), (exception, tracks) -> onTracksLoaded(refresh, adapter, exception, tracks), 0);
    }

    /**
     * On a refresh, hideRefreshing comes first in every outcome; resetList before add makes the
     * new page replace the old list.
     */
    private void onTracksLoaded(boolean refresh, ModelAdapter<TrackYnd, YandexTrackItem> adapter, Exception exception, List<TrackYnd> tracks) {
        if (refresh)
            hideRefreshing();
        if (exception == null) {
            if (tracks.isEmpty()) {
                showEmptyState();
            } else {
                resetList();
                adapter.add(tracks);
                showContent();
            }
        } else {
            showErrorState(exception);
        }
    }

    @Override
    protected YandexTrackItem createItem(TrackYnd track) {
        // Items are built with true as the second argument, as in the album and playlist track
        // lists.
        return new YandexTrackItem(track, true);
    }

    @Override
    protected void onLoadMore(ModelAdapter<TrackYnd, YandexTrackItem> adapter, int page) {
        // Unlike loadItems, this shows no loading view and handles no refresh; the reply only
        // appends or resets.
        YandexMusicApi.loadHistoryTracks(getContext(), (exception, tracks) -> onTracksPageLoaded(adapter, exception, tracks), page);
    }

    /**
     * An empty page and a failed page call reset(): nothing is added, and there is no
     * error state.
     */
    private void onTracksPageLoaded(ModelAdapter<TrackYnd, YandexTrackItem> adapter, Exception exception, List<TrackYnd> tracks) {
        if (exception == null) {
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
    protected boolean isShuffleEnabled() {
        return false;
    }

    @Override
    public String getTitle() {
        return DeviceInfo.getString(R.string.title_yandex_history);
    }
}
