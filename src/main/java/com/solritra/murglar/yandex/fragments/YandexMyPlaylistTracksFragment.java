/*
 * Same playlist track list as YandexPlaylistTracksFragment, but with shuffle enabled.
 */
package com.solritra.murglar.yandex.fragments;

public class YandexMyPlaylistTracksFragment extends YandexPlaylistTracksFragment {
    @Override
    protected boolean isShuffleEnabled() {
        return true;
    }
}
