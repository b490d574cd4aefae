/*
 * loadItems shows the handed-over list without a network call. onLoadMore runs
 * LibrarySC.searchPlaylists for each later page and appends results until a page is empty or
 * fails. Both the title and the later pages depend on the search query: without one, the title is
 * empty and paging ends at once. Its tracks screen is SCPlaylistTracksFragment, and it reports
 * itself as not searchable.
 */
package com.solritra.murglar.sc.fragments;

import androidx.annotation.NonNull;

import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BasePlaylistTracksFragment;
import com.solritra.murglar.common.fragments.BasePlaylistsFragment;
import com.solritra.murglar.common.library.LibrarySC;
import com.solritra.murglar.common.library.PlaylistSC;
import com.solritra.murglar.common.utils.DownloadProvider;
import com.solritra.murglar.common.views.BasePlaylistItem;

import app.ui.ScPlaylistItem;

import java.util.List;

import com.mikepenz.fastadapter.adapters.ModelAdapter;

import mpegts2.DeviceInfo;

/**
 * Full list of playlist results. The first page is the list handed over by the search screen
 * through DownloadProvider. Further pages are fetched again by query.
 */
public class SCSearchPlaylistsFragment extends BasePlaylistsFragment<PlaylistSC, BasePlaylistItem<PlaylistSC>> {

    @NonNull
    @Override
    public String getTitle() {
        return getSearchQuery().orElse("");
    }

    @Override
    protected ScPlaylistItem createItem(@NonNull PlaylistSC playlist) {
        return new ScPlaylistItem(playlist);
    }

    @Override
    public Class<? extends BasePlaylistTracksFragment<PlaylistSC, ?, ?>> getTracksFragmentClass() {
        return SCPlaylistTracksFragment.class;
    }

    @Override
    protected void loadItems(@NonNull ModelAdapter<PlaylistSC, BasePlaylistItem<PlaylistSC>> adapter,
                             boolean refresh) {
        // A refresh only hides the indicator and shows the same handed-over list again. Nothing is
        // fetched.
        if (refresh) {
            hideRefreshing();
        }
        if (getArguments() != null) {
            // The int under PLAYLISTS is the id of the list stored in DownloadProvider.
            // Bundle.getInt returns 0 when the key is missing.
            int id = getArguments().getInt("com.solritra.murglar.PLAYLISTS");
            List<PlaylistSC> list = DownloadProvider.getInstance().get(id);
            // A null lookup is shown as an unknown error rather than as an empty list.
            if (list == null) {
                showErrorState(new IllegalStateException(DeviceInfo.getString(R.string.unknown_error)));
            } else {
                if (list.isEmpty()) {
                    showEmptyState();
                } else {
                    resetList();
                    adapter.add(list);
                    showContent();
                }
            }
        } else {
            showErrorState(new IllegalStateException(DeviceInfo.getString(R.string.unknown_error)));
        }
    }

    @Override
    protected boolean isPagingEnabled() {
        return true;
    }

    @Override
    protected void onLoadMore(@NonNull ModelAdapter<PlaylistSC, BasePlaylistItem<PlaylistSC>> adapter,
                              int page) {
        // Later pages are searched by query. Without a query, paging ends through reset.
        this.getSearchQuery().ifPresentOrElse(
                s -> searchPlaylists(adapter, page, s),
                this::reset
        );
    }

    private void searchPlaylists(@NonNull ModelAdapter<PlaylistSC, BasePlaylistItem<PlaylistSC>> adapter,
                                 int page, @NonNull String searchString) {
        LibrarySC.searchPlaylists(
                getContext(),
                (e, results) -> appendPlaylistResults(adapter, e, results),
                searchString,
                page
        );
    }

    private void appendPlaylistResults(@NonNull ModelAdapter<PlaylistSC, BasePlaylistItem<PlaylistSC>> adapter,
                                       Exception e, List<PlaylistSC> results) {
        // Both an error and an empty page end paging. A non-empty page is appended after the items
        // already shown.
        if (e == null && !results.isEmpty()) {
            adapter.add(results);
        } else {
            reset();
        }
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

}
