/*
 * Shows the device's own tracks in the shared tracks list, with search, swipe refresh, paging and
 * shuffle all switched off. loadItems first checks the read-storage permission; if it is missing,
 * it asks for it and returns. onRequestPermissionsResult then either repeats the load or shows the
 * empty state. A permitted load calls the TracksLoader from getTracksLoader, and its callback adds
 * the tracks to the adapter and chooses the content, empty or error state.
 */
package com.solritra.murglar.local;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.annimon.stream.function.BiConsumer;
import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BaseTracksListFragment;
import com.solritra.murglar.common.library.MurglarLocal;
import com.solritra.murglar.common.library.TrackLocal;
import com.solritra.murglar.common.views.LocalTrackItem;
import com.mikepenz.fastadapter.adapters.ModelAdapter;

import java.util.List;

import mpegts2.DeviceInfo;

public class LocalTracksFragment extends BaseTracksListFragment<TrackLocal, LocalTrackItem> {
    /**
     * Request code that ties the permission answer in onRequestPermissionsResult back to the
     * request made in loadItems.
     */
    private static final int REQUEST_READ_STORAGE = 1;

    @Override
    public boolean isSearchable() {
        return false;
    }

    @Override
    protected boolean isSwipeRefreshEnabled() {
        return false;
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
    protected void loadItems(final ModelAdapter<TrackLocal, LocalTrackItem> adapter, final boolean isRefresh) {
        // The list is read once the user lets the app read the device's files.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_STORAGE);
            return;
        }
        // Only the first load shows progress; a refresh is ended through hideRefreshing instead.
        if (!isRefresh) showLoading();
        // Nothing here clears the adapter first, so the loaded tracks are added to whatever it
        // already holds.
        getTracksLoader().load(getContext(), (exception, tracks) -> {
            if (isRefresh) hideRefreshing();

            if (exception == null) {
                if (tracks.isEmpty()) {
                    showEmptyState();
                } else {
                    adapter.add(tracks);
                    showContent();
                }
            } else {
                showErrorState(exception);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_READ_STORAGE) return;
        // Only the first result is checked because the request names a single permission; an empty
        // result array counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadItems(modelAdapter, false);
        } else {
            showEmptyState();
        }
    }

    /**
     * A subclass may override this to read tracks from another source; the default is a method
     * reference to MurglarLocal.getAllTracks, which matches the load signature.
     */
    protected TracksLoader getTracksLoader() {
        return MurglarLocal::getAllTracks;
    }

    @Override
    protected LocalTrackItem createItem(TrackLocal trackLocal) {
        return new LocalTrackItem(trackLocal);
    }

    @Override
    public String getTitle() {
        return DeviceInfo.getString(R.string.lists_title_local);
    }

    @FunctionalInterface
    protected interface TracksLoader {
        /**
         * On success the callback gets a null exception and the track list; otherwise loadItems
         * shows the non-null exception as the error state.
         */
        void load(Context context, BiConsumer<Exception, List<TrackLocal>> callback);
    }
}
