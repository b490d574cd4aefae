/*
 * The playlist track list of SCPlaylistTracksFragment with shuffle turned on.
 */
package com.solritra.murglar.sc.fragments;

public class SCMyPlaylistTracksFragment extends SCPlaylistTracksFragment {

    @Override
    protected boolean isShuffleEnabled() {
        return true;
    }
}
