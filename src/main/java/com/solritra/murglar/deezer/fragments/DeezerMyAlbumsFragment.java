/*
 * Lists the albums returned by DeezerApi.getFavoriteAlbums. loadItems starts the request, and
 * onMyAlbumsLoaded puts the result into the adapter or shows the empty or error state.
 * getTracksFragmentClass names DeezerMyAlbumTracksFragment, the album tracks screen with shuffle
 * enabled.
 */
package com.solritra.murglar.deezer.fragments;

import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BasePlaylistTracksFragment;
import com.solritra.murglar.common.fragments.BasePlaylistsFragment;
import com.solritra.murglar.common.library.AlbumDzr;
import com.solritra.murglar.common.library.DeezerApi;
import com.solritra.murglar.common.views.DeezerAlbumItem;

import java.util.List;

import com.mikepenz.fastadapter.adapters.ModelAdapter;

import mpegts2.DeviceInfo;

public class DeezerMyAlbumsFragment extends BasePlaylistsFragment<AlbumDzr, DeezerAlbumItem>
{
    @Override
    protected DeezerAlbumItem createItem(final AlbumDzr dzr)
    {
        // Album items here pass false as the second constructor argument, while the search and
        // artist screens pass true.
        return new DeezerAlbumItem(dzr, false);
    }

    @Override
    protected void loadItems(final ModelAdapter<AlbumDzr, DeezerAlbumItem> itemAdapter, final boolean refresh)
    {
        // A first load calls showLoading before the request, and a refresh skips it.
        if (!refresh)
        {
            this.showLoading();
        }
        DeezerApi.getFavoriteAlbums(this.getContext(), (exception, list) -> this.onMyAlbumsLoaded(refresh, itemAdapter, exception, list));
    }

    /**
     * hideRefreshing runs only when this was a refresh. An empty list shows the empty state and
     * leaves the adapter alone. A non-empty list calls resetList, adds every album and then calls
     * showContent. A failure shows the error state.
     */
    private void onMyAlbumsLoaded(final boolean refresh, final ModelAdapter<AlbumDzr, DeezerAlbumItem> itemAdapter, final Exception exception, final List<AlbumDzr> albums)
    {
        if (refresh)
        {
            this.hideRefreshing();
        }
        if (exception == null)
        {
            if (albums.isEmpty())
            {
                this.showEmptyState();
                return;
            }
            this.resetList();
            itemAdapter.add(albums);
            this.showContent();
            return;
        }
        this.showErrorState(exception);
    }

    @Override
    public String getTitle()
    {
        return DeviceInfo.getString(R.string.title_deezer_my_albums);
    }

    @Override
    public Class<? extends BasePlaylistTracksFragment<AlbumDzr, ?, ?>> getTracksFragmentClass()
    {
        return DeezerMyAlbumTracksFragment.class;
    }
}
