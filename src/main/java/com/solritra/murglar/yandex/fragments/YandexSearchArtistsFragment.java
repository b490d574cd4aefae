/*
 * Shows all artist search results. loadItems displays the first page straight from the registry,
 * and onLoadMore requests more with loadSearchArtists and the query; each reply either appends or
 * calls reset. Tapping an artist opens its albums through openArtistAlbums, which registers that
 * artist again and passes the new id.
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

import com.solritra.murglar.common.utils.DownloadProvider;

/**
 * Full artist search results. The first page comes from the registry under
 * "com.solritra.murglar.ARTISTS"; later pages are fetched with the search query. Tapping an
 * artist opens its albums.
 */
public class YandexSearchArtistsFragment extends BaseListFragment<ArtistYnd, YandexArtistItem> {
    @Override
    protected void loadItems(ModelAdapter<ArtistYnd, YandexArtistItem> adapter, boolean refresh) {
        // No request is made for the first page, so a refresh hides its indicator immediately and
        // shows the registered list again.
        if (refresh)
            hideRefreshing();

        Bundle bundle = getArguments();

        // No arguments and no registry entry both lead to the no_data error state.
        if (bundle == null) {
            showErrorState(new IllegalStateException(DeviceInfo.getString(R.string.no_data)));
        } else {
            // The first page of results is handed over by the search screen via the registry
            List<ArtistYnd> list = DownloadProvider.getInstance().get(bundle.getInt("com.solritra.murglar.ARTISTS"));
            // An absent key reads as id 0 through getInt, so the lookup still runs and can return
            // null.
            if (list == null) {
                showErrorState(new IllegalStateException(DeviceInfo.getString(R.string.no_data)));
            } else if (list.isEmpty()) {
                showEmptyState();
            } else {
                resetList();
                adapter.add(list);
                showContent();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setItemClickListener(this::onArtistClicked);
    }

    /**
     * Called only from onLoadMore once a query exists; page comes from the base class.
     */
    private void loadSearchArtists(ModelAdapter<ArtistYnd, YandexArtistItem> adapter, int page, String query) {
        YandexMusicApi.loadSearchArtists(getContext(), (exception, artists) -> onSearchArtistsLoaded(adapter, exception, artists), query, page);
    }

    /**
     * An empty or failed page calls reset without adding items or showing an error.
     */
    private void onSearchArtistsLoaded(ModelAdapter<ArtistYnd, YandexArtistItem> adapter, Exception exception, List<ArtistYnd> artists) {
        if (exception == null) {
            if (artists.isEmpty()) {
                reset();
            } else {
                adapter.add(artists);
            }
        } else {
            reset();
        }
    }

    private void onArtistClicked(View view, int position, List<ArtistYnd> list) {
        // openArtistAlbums ignores the tap if navigator is null.
        YandexArtistAlbumsFragment.openArtistAlbums(navigator, list.get(position));
    }

    @Override
    protected void onLoadMore(ModelAdapter<ArtistYnd, YandexArtistItem> adapter, int page) {
        // When no query is available, paging is reset instead of issuing a request.
        getSearchQuery().ifPresentOrElse(
                query -> loadSearchArtists(adapter, page, query),
                this::reset
        );
    }

    @Override
    protected YandexArtistItem createItem(ArtistYnd artist) {
        return new YandexArtistItem(artist, true);
    }

    @Override
    public String getTitle() {
        return getSearchQuery().orElse("");
    }

    @Override
    public boolean isSearchable() {
        return false;
    }
}
