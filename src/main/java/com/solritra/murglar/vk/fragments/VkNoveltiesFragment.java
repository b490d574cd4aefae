/*
 * Lists the tracks from the VK default section through VkApi.loadDefaultSection, with shuffle
 * turned off.
 */
package com.solritra.murglar.vk.fragments;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.VkApi;

import mpegts2.DeviceInfo;

public class VkNoveltiesFragment extends VkTracksFragment {

    @Override
    protected TracksLoader createTracksLoader() {
        return VkApi::loadDefaultSection;
    }

    @Override
    public String getTitle() {
        return DeviceInfo.getString(R.string.vk_novelties);
    }

    @Override
    protected boolean isShuffleEnabled() {
        return false;
    }
}
