/*
 * Full album results. It inherits the title and the handed-over first page from
 * SCSearchPlaylistsFragment, but fetches later pages with LibrarySC.searchAlbums instead of a
 * playlist search.
 */
package com.solritra.murglar.sc.fragments;

import androidx.annotation.NonNull;

import com.solritra.murglar.common.library.LibrarySC;
import com.solritra.murglar.common.library.PlaylistSC;
import com.solritra.murglar.common.views.BasePlaylistItem;

import java.util.List;

import com.mikepenz.fastadapter.adapters.ModelAdapter;

public class SCSearchAlbumsFragment extends SCSearchPlaylistsFragment {
    @Override
    protected void onLoadMore(@NonNull ModelAdapter<PlaylistSC, BasePlaylistItem<PlaylistSC>> adapter,
                              int page) {
        // With no search query there is nothing to page, so paging ends through reset.
        this.getSearchQuery().ifPresentOrElse(
                s -> searchAlbums(adapter, page, s),
                this::reset
        );
    }

    private void searchAlbums(@NonNull ModelAdapter<PlaylistSC, BasePlaylistItem<PlaylistSC>> adapter,
                              int page, @NonNull String searchString) {
        LibrarySC.searchAlbums(
                getContext(),
                (e, results) -> appendAlbumResults(adapter, e, results),
                searchString,
                page
        );
    }

    private void appendAlbumResults(@NonNull ModelAdapter<PlaylistSC, BasePlaylistItem<PlaylistSC>> adapter,
                                    Exception e, List<PlaylistSC> results) {
        // A failed request and an empty page both end paging. Only a non-empty page is appended.
        if (e == null && !results.isEmpty()) {
            adapter.add(results);
        } else {
            reset();
        }
    }

}
