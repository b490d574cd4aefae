/*
 * Shows the tracks returned page by page by DeezerApi.getHistory as a paged track list. loadItems
 * requests page 0, and onHistoryLoaded replaces the list with it. onLoadMore requests later pages,
 * and onHistoryPageLoaded appends their results. Shuffle is disabled.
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

public class DeezerMyHistoryFragment extends BaseTracksListFragment<TrackDzr, DeezerTrackItem>
{
    /**
     * hideRefreshing runs only for a refresh. An empty first page shows the empty state. A
     * non-empty page calls resetList, adds the tracks and shows content, and a failure shows the
     * error state.
     */
    private void onHistoryLoaded(boolean refresh, ModelAdapter<TrackDzr, DeezerTrackItem> adapter, Exception exception, List<TrackDzr> list)
    {
        if (refresh) hideRefreshing();

        if (exception == null)
        {
            if (list.isEmpty())
            {
                showEmptyState();
                return;
            }
            resetList();
            adapter.add(list);
            showContent();
        } else
            showErrorState(exception);
    }

    /**
     * Handles a later page. An empty page and a failed page call reset() and stop, so paging
     * ends instead of loading for ever.
     */
    private void onHistoryPageLoaded(ModelAdapter<TrackDzr, DeezerTrackItem> adapter, Exception exception, List<TrackDzr> list)
    {
        if (exception == null)
        {
            if (list.isEmpty())
            {
                reset();
                return;
            }
            adapter.add(list);
        } else
            reset();
    }

    @Override
    protected DeezerTrackItem createItem(TrackDzr dzr)
    {
        // Track items get true as the second constructor argument.
        return new DeezerTrackItem(dzr, true);
    }

    @Override
    protected void loadItems(ModelAdapter<TrackDzr, DeezerTrackItem> adapter, boolean refresh)
    {
        if (!refresh) showLoading();
        // The first page is always page 0, for both a first load and a refresh.
        DeezerApi.getHistory(getContext(), (e, l) -> onHistoryLoaded(refresh, adapter, e, l), 0);
    }

    @Override
    protected void onLoadMore(ModelAdapter<TrackDzr, DeezerTrackItem> adapter, int page)
    {
        // page comes from the base class. The result is appended without resetList, and no loading
        // or refresh state is changed.
        DeezerApi.getHistory(getContext(), (e, p) -> onHistoryPageLoaded(adapter, e, p), page);
    }

    @Override
    public String getTitle()
    {
        return DeviceInfo.getString(R.string.title_deezer_history);
    }

    @Override
    protected boolean isShuffleEnabled()
    {
        return false;
    }
}
