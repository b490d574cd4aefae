/*
 * Shows a VK track list whose pages come from VkApi.loadAlternateSection, passed through unchanged
 * as the loader, with shuffle turned off.
 */
package com.solritra.murglar.vk.fragments;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.VkApi;

import mpegts2.DeviceInfo;

public class VkPopularFragment extends VkTracksFragment {

    @Override
    public String getTitle() {
        return DeviceInfo.getString(R.string.title_vk_popular);
    }

    @Override
    protected TracksLoader createTracksLoader() {
        return VkApi::loadAlternateSection;
    }

    @Override
    protected boolean isShuffleEnabled() {
        return false;
    }
}
