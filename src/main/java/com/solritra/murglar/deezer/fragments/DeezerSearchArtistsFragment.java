/*
 * Lists artist search results and extends them page by page. loadItems reads the handed-over first
 * page without a network call and picks the error, empty or content state. When more is requested,
 * onLoadMore calls DeezerApi.searchArtists with the query and index, and onArtistsLoaded appends
 * the reply. onCreate installs the click listener that opens the tapped artist's albums.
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
import com.solritra.murglar.common.utils.DownloadProvider;

/**
 * Artist search results. The first page comes from DownloadProvider under the ARTISTS key, and later
 * pages are fetched by query. Taps go through an item click listener, not a tracks fragment.
 */
public class DeezerSearchArtistsFragment extends BaseListFragment<ArtistDzr, DeezerArtistItem> {

    @Override
    protected void loadItems(ModelAdapter<ArtistDzr, DeezerArtistItem> itemAdapter, boolean forced) {
        if (forced) hideRefreshing();
        if (getArguments() != null) {
            // the first page of results is handed over by id
            List<ArtistDzr> items = DownloadProvider.getInstance().get(getArguments().getInt("com.solritra.murglar.ARTISTS"));
            // A null lookup shows the same failed-to-open error as missing arguments. An empty
            // list gets the empty state instead.
            if (items == null) {
                showErrorState(new IllegalStateException(DeviceInfo.getString(R.string.failed_to_open_all_items)));
            } else if (items.isEmpty()) {
                showEmptyState();
            } else {
                resetList();
                itemAdapter.add(items);
                showContent();
            }
        } else {
            showErrorState(new IllegalStateException(DeviceInfo.getString(R.string.failed_to_open_all_items)));
        }
    }

    @Override
    protected DeezerArtistItem createItem(ArtistDzr item) {
        return new DeezerArtistItem(item, true);
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    @Override
    protected void onLoadMore(ModelAdapter<ArtistDzr, DeezerArtistItem> itemAdapter, int index) {
        // Without a query, paging goes straight to reset instead of calling the API.
        getSearchQuery().ifPresentOrElse(query -> searchArtists(itemAdapter, index, query), () -> reset());
    }


    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is set after super.onCreate. Its list is cast to List<ArtistDzr> unchecked,
        // which holds because this fragment's adapter only holds ArtistDzr models.
        setItemClickListener((v, position, list) -> onArtistClick(v, position, (List<ArtistDzr>) list));
    }

    private void searchArtists(ModelAdapter<ArtistDzr, DeezerArtistItem> itemAdapter, int index, String query) {
        DeezerApi.searchArtists(getContext(), (error, artists) -> onArtistsLoaded(itemAdapter, error, artists), query, index);
    }

    private void onArtistsLoaded(ModelAdapter<ArtistDzr, DeezerArtistItem> itemAdapter, Exception error, List<ArtistDzr> items) {
        // An error or an empty page calls reset and adds nothing, and no error state is shown for
        // later pages.
        if (error == null && !items.isEmpty()) {
            itemAdapter.add(items);
        } else {
            reset();
        }
    }

    private void onArtistClick(View view, int position, List<ArtistDzr> items) {
        // position indexes the list handed to the listener, so it must match that list's order.
        DeezerArtistAlbumsFragment.openArtistAlbums(navigator, items.get(position));
    }
    @Override
    public String getTitle() {
        return getSearchQuery().orElse("");
    }

}
