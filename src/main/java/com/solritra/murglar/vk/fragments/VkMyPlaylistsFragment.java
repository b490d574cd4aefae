/*
 * Lists the user's own VK playlists through VkApi.loadMyPlaylists. Opening one uses the
 * shuffle-enabled VkMyPlaylistTracksFragment instead of the default tracks screen.
 */
package com.solritra.murglar.vk.fragments;

import com.solritra.murglar.R;
import com.solritra.murglar.common.fragments.BasePlaylistTracksFragment;
import com.solritra.murglar.common.library.PlaylistVk;
import com.solritra.murglar.common.library.VkApi;

import mpegts2.DeviceInfo;

public class VkMyPlaylistsFragment extends VkPlaylistsFragment {

    @Override
    public Class<? extends BasePlaylistTracksFragment<PlaylistVk, ?, ?>> getTracksFragmentClass() {
        return VkMyPlaylistTracksFragment.class;
    }

    @Override
    protected PlaylistsLoader createLoader() {
        return VkApi::loadMyPlaylists;
    }

    @Override
    public String getTitle() {
        return DeviceInfo.getString(R.string.vk_my_playlists);
    }
}
