/*
 * Playlist track list that behaves like DeezerMyPlaylistTracksFragment except that shuffle is off.
 */
package com.solritra.murglar.deezer.fragments;

public class DeezerPlaylistTracksFragment extends DeezerMyPlaylistTracksFragment {

    @Override
    protected boolean isShuffleEnabled() {
        return false;
    }

}
