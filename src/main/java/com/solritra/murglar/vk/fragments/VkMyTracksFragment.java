/*
 * Lists all of the user's VK tracks through VkApi.loadAllUserTracks, with shuffle turned on.
 */
package com.solritra.murglar.vk.fragments;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.VkApi;

import mpegts2.DeviceInfo;

public class VkMyTracksFragment extends VkTracksFragment {

    @Override
    public String getTitle() {
        return DeviceInfo.getString(R.string.vk_my_tracks);
    }

    @Override
    protected TracksLoader createTracksLoader() {
        return VkApi::loadAllUserTracks;
    }

    @Override
    protected boolean isShuffleEnabled() {
        return true;
    }
}
