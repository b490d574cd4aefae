/*
 * Lists the playlists returned by DeezerApi.getFavoritePlaylists. loadItems shows loading on a
 * first load only and starts the request, and onMyPlaylistsLoaded settles the state.
 * getTracksFragmentClass names DeezerMyPlaylistTracksFragment as the screen for a playlist's
 * tracks.
 */
package com.solritra.murglar.deezer.fragments;

import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BasePlaylistTracksFragment;
import com.solritra.murglar.common.fragments.BasePlaylistsFragment;
import com.solritra.murglar.common.library.DeezerApi;
import com.solritra.murglar.common.library.PlaylistDzr;
import com.solritra.murglar.common.views.DeezerPlaylistItem;

import java.util.List;

import com.mikepenz.fastadapter.adapters.ModelAdapter;

import mpegts2.DeviceInfo;

public class DeezerMyPlaylistsFragment extends BasePlaylistsFragment<PlaylistDzr, DeezerPlaylistItem>
{
    /**
     * hideRefreshing is called only when refresh is true, matching loadItems skipping showLoading
     * for a refresh. A failed request shows the error state.
     */
    private void onMyPlaylistsLoaded(boolean refresh, ModelAdapter<PlaylistDzr, DeezerPlaylistItem> adapter, Exception exception, List<PlaylistDzr> list)
    {
        if (refresh) hideRefreshing();

        if (exception == null)
        {
            // An empty list only shows the empty state. resetList and add run only when there
            // is something to show.
            if (list.isEmpty())
            {
                showEmptyState();
            } else
            {
                resetList();
                adapter.add(list);
                showContent();
            }
        } else
        {
            showErrorState(exception);
        }
    }

    @Override
    protected DeezerPlaylistItem createItem(PlaylistDzr dzr)
    {
        // Playlist items here get false as the second constructor argument, while the search
        // results pass true.
        return new DeezerPlaylistItem(dzr, false);
    }

    @Override
    protected void loadItems(ModelAdapter<PlaylistDzr, DeezerPlaylistItem> adapter, boolean refresh)
    {
        if (!refresh) showLoading();
        DeezerApi.getFavoritePlaylists(getContext(), (e, l) -> onMyPlaylistsLoaded(refresh, adapter, e, l));
    }

    /**
     * The returned class is a BasePlaylistTracksFragment over PlaylistDzr, so the tracks screen
     * works with the same model type listed here.
     */
    @Override
    public Class<? extends BasePlaylistTracksFragment<PlaylistDzr, ?, ?>> getTracksFragmentClass()
    {
        return DeezerMyPlaylistTracksFragment.class;
    }

    @Override
    public String getTitle()
    {
        return DeviceInfo.getString(R.string.title_deezer_my_playlists);
    }
}
