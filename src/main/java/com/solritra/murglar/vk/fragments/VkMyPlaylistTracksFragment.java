/*
 * Playlist tracks screen with shuffle turned on; all else is inherited.
 */
package com.solritra.murglar.vk.fragments;

public class VkMyPlaylistTracksFragment extends VkPlaylistTracksFragment {

    @Override
    protected boolean isShuffleEnabled() {
        return true;
    }
}
