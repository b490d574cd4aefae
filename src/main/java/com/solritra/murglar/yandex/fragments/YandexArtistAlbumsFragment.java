/*
 * Lists one artist's albums and opens a tapped album's tracks. openArtistAlbums registers the
 * artist in the DownloadProvider registry and passes only the returned id. getArtistFromArgs looks
 * the artist up again by that id, both for loading and for the title. loadItems asks
 * YandexMusicApi.fillArtist for the albums, and onArtistAlbumsLoaded turns the reply into the
 * empty, content or error state; with no resolvable artist, an error state is shown and no request
 * is made.
 */
package com.solritra.murglar.yandex.fragments;

import android.os.Bundle;
import android.view.View;

import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BaseListFragment;
import com.solritra.murglar.common.library.AlbumYnd;
import com.solritra.murglar.common.library.ArtistYnd;
import com.solritra.murglar.common.library.BaseArtist;
import com.solritra.murglar.common.library.YandexMusicApi;
import com.solritra.murglar.common.views.YandexAlbumItem;

import java.util.List;

import com.solritra.murglar.common.interfaces.FragmentToActivityAction;

import com.mikepenz.fastadapter.adapters.ModelAdapter;

import com.solritra.murglar.common.utils.DownloadProvider;

import mpegts2.DeviceInfo;

import com.annimon.stream.Optional;

/**
 * Albums of one artist. The artist is resolved through the registry id stored under
 * "com.solritra.murglar.ARTIST".
 */
public class YandexArtistAlbumsFragment extends BaseListFragment<AlbumYnd, YandexAlbumItem> {
    /**
     * Paging is off because all albums come from the single fillArtist reply, so there are no
     * later pages to request.
     */
    @Override
    protected boolean isPagingEnabled() {
        return false;
    }

    @Override
    protected void loadItems(ModelAdapter<AlbumYnd, YandexAlbumItem> adapter, boolean refresh) {
        // The artist is resolved again on each load, so a refresh uses whatever the registry holds
        // for the id at that moment.
        getArtistFromArgs().ifPresentOrElse(
                it -> loadArtistAlbums(adapter, refresh, it),
                this::reportMissingArtist
        );
    }

    private void loadArtistAlbums(ModelAdapter<AlbumYnd, YandexAlbumItem> adapter, boolean refresh, ArtistYnd artist) {
        loadAlbums(adapter, refresh, artist);
    }

    /**
     * Only a first load shows the loading view while waiting; a refresh leaves the current list
     * in place.
     */
    private void loadAlbums(ModelAdapter<AlbumYnd, YandexAlbumItem> adapter, boolean refresh, ArtistYnd artist) {
        if (!refresh)
            showLoading();

        // The callback receives the filled artist as value, and its album list is read from that
        // object, not from the artist passed in.
        YandexMusicApi.fillArtist(getContext(), (exception, value) -> onArtistAlbumsLoaded(refresh, adapter, exception, value), artist);
    }

    /**
     * A refresh hides its indicator first in every outcome; resetList runs before add so the
     * albums replace the old list instead of being appended.
     */
    private void onArtistAlbumsLoaded(boolean refresh, ModelAdapter<AlbumYnd, YandexAlbumItem> adapter, Exception exception, ArtistYnd artist) {
        if (refresh)
            hideRefreshing();
        if (exception == null) {
            if (artist.getAlbums().isEmpty()) {
                showEmptyState();
            } else {
                resetList();
                adapter.add(artist.getAlbums());
                showContent();
            }
        } else {
            showErrorState(exception);
        }
    }

    @Override
    protected YandexAlbumItem createItem(AlbumYnd album) {
        return new YandexAlbumItem(album, true);
    }

    @Override
    public String getTitle() {
        // With no resolvable artist the title is an empty string rather than null.
        return getArtistFromArgs().map(BaseArtist::getName).orElse("");
    }

    // Resolves the artist registered under the id stored in the arguments
    private Optional<ArtistYnd> getArtistFromArgs() {
        // Each map step yields an empty Optional when its input is missing, whether the arguments
        // are null or the registry has no entry for the id.
        return Optional.ofNullable(getArguments())
                          .map(YandexArtistAlbumsFragment::readArtistId)
                          .map(DownloadProvider.getInstance()::get)
                          .map(ArtistYnd.class::cast);
    }

    private static Integer readArtistId(Bundle args) {
        // Bundle.getInt returns 0 when the key is absent, so a bundle without the key looks up id
        // 0 instead of failing here.
        return args.getInt("com.solritra.murglar.ARTIST");
    }

    private void reportMissingArtist() {
        showErrorState(new IllegalStateException(DeviceInfo.getString(R.string.no_data)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each tapped album is opened as its own track list through onAlbumClicked.
        setItemClickListener(this::onAlbumClicked);
    }

    private void onAlbumClicked(View view, int position, List<AlbumYnd> list) {
        YandexAlbumTracksFragment.openAlbum(navigator, list.get(position));
    }

    public static void openArtistAlbums(FragmentToActivityAction navigator, ArtistYnd artist) {
        // With a null navigator nothing is registered or opened.
        if (navigator != null) {
            // The artist is passed to the new fragment by its registry id
            int artistId = DownloadProvider.getInstance().put(artist);
            Bundle args = new Bundle();
            // This key must match the one readArtistId reads.
            args.putInt("com.solritra.murglar.ARTIST", artistId);
            navigator.openFragment(YandexArtistAlbumsFragment.class, args);
        }
    }
}
