package com.solritra.murglar.local;

import android.content.Context;

import com.annimon.stream.function.BiConsumer;
import com.solritra.murglar.common.fragments.BaseTracksListFragment;
import com.solritra.murglar.common.library.MurglarLocal;
import com.solritra.murglar.common.library.TrackLocal;
import com.solritra.murglar.common.views.LocalTrackItem;
import com.mikepenz.fastadapter.adapters.ModelAdapter;

import java.util.List;

public class LocalTracksFragment extends BaseTracksListFragment<TrackLocal, LocalTrackItem> {

    /**
     * Device tracks load once in full, so search, refresh and paging are all off.
     */
    @Override
    protected boolean isSearchable() {
        return false;
    }

    @Override
    protected boolean isRefreshable() {
        return false;
    }

    @Override
    protected boolean isPaginated() {
        return false;
    }

    @Override
    protected void loadTracks(final ModelAdapter<TrackLocal, LocalTrackItem> adapter, final boolean isRefresh) {
        // Only the first load shows progress; a refresh is ended through finishRefreshing instead.
        if (!isRefresh) showProgress();
        getTracksLoader().load(getContext(), (exception, trackLocals) -> {
            // The refresh ends before the result is checked, so it also stops on errors and empty
            // results.
            if (isRefresh) finishRefreshing();

            if (exception == null) {
                if (trackLocals.isEmpty()) {
                    showEmptyState();
                } else {
                    hideEmptyState();
                    adapter.add(trackLocals);
                    hideProgress();
                }
            } else {
                showError(exception);
            }
        });
    }

    /**
     * Subclasses can override this to load a different track set. The default is
     * MurglarLocal.getAllTracks.
     */
    protected TracksLoader getTracksLoader() {
        return MurglarLocal::getAllTracks;
    }

    @Override
    protected LocalTrackItem createTrackItem(TrackLocal trackLocal) {
        return new LocalTrackItem(trackLocal);
    }

    @Override
    public String getTitle() {
        return "Музыка на устройстве";
    }

    @FunctionalInterface
    protected interface TracksLoader {
        void load(Context context, BiConsumer<Exception, List<TrackLocal>> callback);
    }
}
