/*
 * Shows the artists saved in the library; tapping one opens that artist's albums through
 * YandexArtistAlbumsFragment.openArtistAlbums. The whole list comes from one loadLibraryArtists
 * reply, so paging is off. onArtistsLoaded chooses the empty, content or error state.
 */
package com.solritra.murglar.yandex.fragments;

import android.os.Bundle;
import android.view.View;

import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BaseListFragment;
import com.solritra.murglar.common.library.ArtistYnd;
import com.solritra.murglar.common.library.YandexMusicApi;
import com.solritra.murglar.common.views.YandexArtistItem;

import java.util.List;

import com.mikepenz.fastadapter.adapters.ModelAdapter;

import mpegts2.DeviceInfo;

public class YandexMyArtistsFragment extends BaseListFragment<ArtistYnd, YandexArtistItem> {
    @Override
    protected boolean isPagingEnabled() {
        return false;
    }

    @Override
    protected void loadItems(ModelAdapter<ArtistYnd, YandexArtistItem> adapter, boolean refresh) {
        // Only a first load shows the loading view while waiting.
        if (!refresh)
            showLoading();

        YandexMusicApi.loadLibraryArtists(getContext(), (exception, artists) -> onArtistsLoaded(refresh, adapter, exception, artists));
    }

    /**
     * On a refresh, hideRefreshing runs in every outcome; resetList before add keeps a reload from
     * duplicating artists.
     */
    private void onArtistsLoaded(boolean refresh, ModelAdapter<ArtistYnd, YandexArtistItem> adapter, Exception exception, List<ArtistYnd> artists) {
        if (refresh)
            hideRefreshing();
        if (exception == null) {
            if (artists.isEmpty()) {
                showEmptyState();
            } else {
                resetList();
                adapter.add(artists);
                showContent();
            }
        } else {
            showErrorState(exception);
        }
    }

    @Override
    protected YandexArtistItem createItem(ArtistYnd artist) {
        // Library artists use false as the second argument; artist search results use true.
        return new YandexArtistItem(artist, false);
    }

    @Override
    public String getTitle() {
        return DeviceInfo.getString(R.string.title_yandex_my_artists);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered after super.onCreate so each tap goes through onArtistClicked.
        setItemClickListener(this::onArtistClicked);
    }

    private void onArtistClicked(View view, int position, List<ArtistYnd> list) {
        // openArtistAlbums does nothing when navigator is null, so the tap then has no effect.
        YandexArtistAlbumsFragment.openArtistAlbums(navigator, list.get(position));
    }
}
