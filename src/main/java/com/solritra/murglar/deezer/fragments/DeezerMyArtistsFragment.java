/*
 * Lists the artists returned by DeezerApi.getFavoriteArtists in one request, without paging.
 * loadItems starts the request, onMyArtistsLoaded sets the empty, content or error state, and
 * tapping an artist opens DeezerArtistAlbumsFragment for it.
 */
package com.solritra.murglar.deezer.fragments;

import android.os.Bundle;
import android.view.View;

import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BaseListFragment;
import com.solritra.murglar.common.library.ArtistDzr;
import com.solritra.murglar.common.library.DeezerApi;

import com.solritra.murglar.common.views.DeezerArtistItem;

import java.util.List;

import com.mikepenz.fastadapter.adapters.ModelAdapter;

import mpegts2.DeviceInfo;

public class DeezerMyArtistsFragment extends BaseListFragment<ArtistDzr, DeezerArtistItem>
{
    /**
     * pos indexes the list passed with the click. openArtistAlbums does nothing when navigator is
     * null.
     */
    private void onArtistClick(final View view, final int pos, final List<ArtistDzr> list)
    {
        DeezerArtistAlbumsFragment.openArtistAlbums(this.navigator, list.get(pos));
    }

    /**
     * hideRefreshing runs only for a refresh. An empty result shows the empty state without
     * touching the adapter. Otherwise resetList comes before the artists are added, and
     * showContent comes after.
     */
    private void onMyArtistsLoaded(final boolean refresh, final ModelAdapter<ArtistDzr, DeezerArtistItem> itemAdapter, final Exception exception, final List<ArtistDzr> artists)
    {
        if (refresh)
        {
            this.hideRefreshing();
        }
        if (exception == null)
        {
            if (artists.isEmpty())
            {
                this.showEmptyState();
                return;
            }
            this.resetList();
            itemAdapter.add(artists);
            this.showContent();
            return;
        }
        this.showErrorState(exception);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setItemClickListener((view, pos, list) -> this.onArtistClick(view, pos, list));
    }

    @Override
    protected DeezerArtistItem createItem(final ArtistDzr dzr)
    {
        // Artist items here get false as the second constructor argument, as on the other
        // favourites screens.
        return new DeezerArtistItem(dzr, false);
    }

    @Override
    protected void loadItems(final ModelAdapter<ArtistDzr, DeezerArtistItem> itemAdapter, final boolean refresh)
    {
        if (!refresh)
        {
            this.showLoading();
        }
        // A first load shows loading before the request, while a refresh skips it.
        DeezerApi.getFavoriteArtists(this.getContext(), (exception, list) -> this.onMyArtistsLoaded(refresh, itemAdapter, exception, list));
    }

    @Override
    protected boolean isPagingEnabled()
    {
        return false;
    }

    @Override
    public String getTitle()
    {
        return DeviceInfo.getString(R.string.title_deezer_my_artists);
    }
}
