/*
 * Lists the playlists returned by LibrarySC.getMyPlaylists page by page, with
 * SCMyPlaylistTracksFragment as their tracks screen. loadItems fetches page 0 and sets the
 * loading, empty, content or error state. onLoadMore appends later pages and stops paging on an
 * empty page or an error.
 */
package com.solritra.murglar.sc.fragments;

import androidx.annotation.NonNull;

import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BasePlaylistTracksFragment;
import com.solritra.murglar.common.fragments.BasePlaylistsFragment;
import com.solritra.murglar.common.library.LibrarySC;
import com.solritra.murglar.common.library.PlaylistSC;
import com.solritra.murglar.common.views.BasePlaylistItem;

import app.ui.ScPlaylistItem;

import com.mikepenz.fastadapter.adapters.ModelAdapter;

import mpegts2.DeviceInfo;

public class SCMyPlaylistsFragment extends BasePlaylistsFragment<PlaylistSC, BasePlaylistItem<PlaylistSC>> {

    @NonNull
    @Override
    public String getTitle() {
        return DeviceInfo.getString(R.string.playlists);
    }

    @Override
    protected ScPlaylistItem createItem(@NonNull PlaylistSC playlist) {
        return new ScPlaylistItem(playlist);
    }

    @Override
    protected boolean isPagingEnabled() {
        // Turns paging on for this list. The first page still comes from loadItems with page 0.
        return true;
    }

    @Override
    protected void loadItems(@NonNull ModelAdapter<PlaylistSC, BasePlaylistItem<PlaylistSC>> adapter,
                             boolean refresh) {
        // A non-refresh load shows loading before the request. A refresh leaves its indicator
        // for the callback to hide.
        if (!refresh) {
            showLoading();
        }
        // Page 0 is the first page. onLoadMore makes the same call with its own page number.
        LibrarySC.getMyPlaylists(getContext(), (e, results) -> {
                    if (refresh) {
                        hideRefreshing();
                    }
                    if (e == null) {
                        if (results.isEmpty()) {
                            showEmptyState();
                        } else {
                            // Items are reset only when a non-empty first page arrives. Empty or
                            // failed results keep the old items and change only the state.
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
     * An empty page and an error end paging via reset, and a non-empty page goes straight
     * to add.
     */
    @Override
    protected void onLoadMore(@NonNull ModelAdapter<PlaylistSC, BasePlaylistItem<PlaylistSC>> adapter, int page) {
        // Results are appended without touching the loading or refresh state.
        LibrarySC.getMyPlaylists(getContext(), (e, results) -> {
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

    @Override
    public Class<? extends BasePlaylistTracksFragment<PlaylistSC, ?, ?>> getTracksFragmentClass() {
        // The tracks screen for these playlists is SCMyPlaylistTracksFragment, the shuffle-enabled
        // variant of SCPlaylistTracksFragment.
        return SCMyPlaylistTracksFragment.class;
    }
}
