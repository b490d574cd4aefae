/*
 * Same album track list as YandexAlbumTracksFragment, with shuffle enabled.
 */
package com.solritra.murglar.yandex.fragments;

public class YandexMyAlbumTracksFragment extends YandexAlbumTracksFragment {
    @Override
    protected boolean isShuffleEnabled() {
        return true;
    }
}
