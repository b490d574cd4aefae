/*
 * Base screen for paged lists of VK playlists. Each subclass supplies a PlaylistsLoader that
 * fetches one page from a given offset. The first load or a refresh starts at 0 and replaces the
 * list; onLoadMore passes the base class's skip count and appends. A new loader is created for
 * every request, so a subclass that reads its owner from the arguments resolves it again each
 * time.
 */
package com.solritra.murglar.vk.fragments;

import android.content.Context;

import com.solritra.murglar.common.fragments.BasePlaylistTracksFragment;
import com.solritra.murglar.common.fragments.BasePlaylistsFragment;
import com.solritra.murglar.common.library.PlaylistVk;

import app.ui.VkPlaylistItem;

import java.util.List;

import com.annimon.stream.function.BiConsumer;

import com.mikepenz.fastadapter.adapters.ModelAdapter;

public abstract class VkPlaylistsFragment extends BasePlaylistsFragment<PlaylistVk, VkPlaylistItem> {
    @Override
    protected boolean isPagingEnabled() {
        return true;
    }

    @Override
    protected VkPlaylistItem createItem(final PlaylistVk object) {
        return new VkPlaylistItem(object);
    }

    @Override
    protected void loadItems(final ModelAdapter<PlaylistVk, VkPlaylistItem> adapter, final boolean requested) {
        if (!requested) {
            // Loads that were not requested show the loading view before the first page is
            // fetched.
            showLoading();
        }
        // The first page always starts at offset 0, whether it is the first load or a refresh.
        createLoader().load(
                getContext(),
                (exception, data) -> onPlaylistsLoaded(requested, adapter, exception, data),
                0
        );
    }

    /**
     * Only a requested refresh hides the refresh indicator. An empty first page shows the empty
     * state. A non-empty page clears the list before adding so a refresh does not duplicate rows.
     */
    private void onPlaylistsLoaded(final boolean requested, final ModelAdapter<PlaylistVk, VkPlaylistItem> adapter,
                                   final Exception exception, final List<PlaylistVk> data) {
        if (requested) {
            hideRefreshing();
        }
        if (exception == null) {
            if (data.isEmpty()) {
                showEmptyState();
            } else {
                resetList();
                adapter.add(data);
                showContent();
            }
        } else {
            showErrorState(exception);
        }
    }

    @Override
    protected void onLoadMore(final ModelAdapter<PlaylistVk, VkPlaylistItem> adapter, final int skip) {
        // skip comes from the base class and is passed as the loader offset. If 20 playlists are
        // already shown and the base passes 20, the next page starts after them.
        createLoader().load(
                getContext(),
                (exception, data) -> onMorePlaylistsLoaded(adapter, exception, data),
                skip
        );
    }

    private void onMorePlaylistsLoaded(final ModelAdapter<PlaylistVk, VkPlaylistItem> adapter,
                                       final Exception exception, final List<PlaylistVk> data) {
        // An exception here, like an empty page, calls reset(): the list stays as it is and shows
        // no error.
        if (exception == null) {
            if (data.isEmpty()) {
                reset();
            } else {
                // Later pages are appended without resetList, unlike the first page.
                adapter.add(data);
            }
        } else {
            reset();
        }
    }

    /**
     * Called on every load, including each further page.
     */
    protected abstract PlaylistsLoader createLoader();

    @Override
    public Class<? extends BasePlaylistTracksFragment<PlaylistVk, ?, ?>> getTracksFragmentClass() {
        return VkPlaylistTracksFragment.class;
    }

    /**
     * Every loader must eventually invoke the callback with either an exception or a list. The
     * offset counts playlists already loaded, and loaders that don't page may ignore it.
     */
    @FunctionalInterface
    protected interface PlaylistsLoader {
        void load(Context context, BiConsumer<Exception, List<PlaylistVk>> callback, int offset);
    }
}
