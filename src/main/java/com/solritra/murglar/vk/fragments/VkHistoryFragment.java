/*
 * Lists the user's VK tracks through VkApi.loadUserTracks under a history title, with shuffle
 * turned off.
 */
package com.solritra.murglar.vk.fragments;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.VkApi;

import mpegts2.DeviceInfo;

public class VkHistoryFragment extends VkTracksFragment {

    @Override
    protected TracksLoader createTracksLoader() {
        return VkApi::loadUserTracks;
    }

    @Override
    public String getTitle() {
        return DeviceInfo.getString(R.string.vk_history);
    }

    @Override
    protected boolean isShuffleEnabled() {
        return false;
    }
}
