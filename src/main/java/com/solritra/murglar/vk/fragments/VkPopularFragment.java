package com.solritra.murglar.vk.fragments;

import com.solritra.murglar.common.library.VkApi;

import mpegts2.DeviceInfo;

public class VkPopularFragment extends VkTracksFragment {

    @Override
    public String getTitle() {
        return DeviceInfo.getString(2131690005);
    }

    @Override
    protected TracksLoader createTracksLoader() {
        // The method must take (Context, callback, offset) to fit TracksLoader, and paging passes
        // the page number in as the offset.
        return VkApi::loadAlternateSection;
    }

    @Override
    protected boolean isShuffleEnabled() {
        return false;
    }
}
