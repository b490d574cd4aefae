/*
 * Shows VK recommendations as one unpaged list. Its loader wraps VkApi.loadSpecialPlaylist and
 * drops the offset, and both shuffle and paging are switched off.
 */
package com.solritra.murglar.vk.fragments;

import android.content.Context;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.TrackVk;
import com.solritra.murglar.common.library.VkApi;

import com.annimon.stream.function.BiConsumer;

import java.util.List;

import mpegts2.DeviceInfo;

public class VkRecommendationsFragment extends VkTracksFragment {

    @Override
    public String getTitle() {
        return DeviceInfo.getString(R.string.title_vk_recommendations);
    }

    @Override
    protected TracksLoader createTracksLoader() {
        // A method reference works here because loadRecommendations has the same parameters as
        // TracksLoader.load.
        return VkRecommendationsFragment::loadRecommendations;
    }

    @Override
    protected boolean isShuffleEnabled() {
        return false;
    }

    // the offset is ignored: recommendations come as a single list
    private static void loadRecommendations(Context context, BiConsumer<Exception, List<TrackVk>> callback, int offset) {
        VkApi.loadSpecialPlaylist(context, callback);
    }

    /**
     * With paging on, every further page would repeat the same request, because
     * loadRecommendations ignores the offset.
     */
    @Override
    protected boolean isPagingEnabled() {
        return false;
    }
}
