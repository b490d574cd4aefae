package com.solritra.murglar.yandex.fragments;

import android.os.Bundle;

import com.solritra.murglar.common.fragments.BasePlaylistTracksFragment;
import com.solritra.murglar.common.library.AlbumYnd;
import com.solritra.murglar.common.library.TrackYnd;
import com.solritra.murglar.common.library.YandexMusicApi;

import app.ui.YandexTrackItem;

import com.solritra.murglar.common.interfaces.FragmentToActivityAction;

import com.mikepenz.fastadapter.adapters.ModelAdapter;

import com.solritra.murglar.common.utils.DownloadProvider;

/**
 * Track list of one album. The tracks are taken from the album returned by fillAlbum, not from the
 * object passed in.
 */
public class YandexAlbumTracksFragment extends BasePlaylistTracksFragment<AlbumYnd, TrackYnd, YandexTrackItem> {
    @Override
    protected boolean isShuffleEnabled() {
        return false;
    }

    @Override
    protected void loadTracksForPlaylist(ModelAdapter<TrackYnd, YandexTrackItem> adapter, boolean refresh, AlbumYnd album) {
        // Only a first load shows the loading view while waiting; a refresh keeps the current
        // list until the reply arrives.
        if (!refresh)
            showLoading();

        YandexMusicApi.fillAlbum(getContext(), (exception, value) -> onAlbumLoaded(refresh, adapter, exception, value), album);
    }

    /**
     * hideRefreshing runs first in every outcome of a refresh. resetList comes before add so
     * a refresh replaces the list instead of appending to it.
     */
    private void onAlbumLoaded(boolean refresh, ModelAdapter<TrackYnd, YandexTrackItem> adapter, Exception exception, AlbumYnd album) {
        if (refresh)
            hideRefreshing();
        if (exception == null) {
            if (album.getTracks().isEmpty()) {
                showEmptyState();
            } else {
                resetList();
                adapter.add(album.getTracks());
                showContent();
            }
        } else {
            showErrorState(exception);
        }
    }

    @Override
    protected YandexTrackItem createItem(TrackYnd track) {
        return new YandexTrackItem(track, true);
    }

    public static void openAlbum(FragmentToActivityAction navigator, AlbumYnd album) {
        // With a null navigator nothing is registered or opened.
        if (navigator != null) {
            // The album is passed to the new fragment by its registry id
            int albumId = DownloadProvider.getInstance().put(album);
            Bundle args = new Bundle();
            args.putInt("com.solritra.murglar.PLAYLIST", albumId);
            navigator.openFragment(YandexAlbumTracksFragment.class, args);
        }
    }
}
