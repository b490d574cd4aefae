/*
 * Lists the tracks on the user's own wall in a single unpaged request, with shuffle turned off.
 */
package com.solritra.murglar.vk.fragments;

import android.content.Context;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.TrackVk;
import com.solritra.murglar.common.library.VkApi;

import java.util.List;

import com.annimon.stream.function.BiConsumer;

import mpegts2.DeviceInfo;

public class VkMyWallTracksFragment extends VkTracksFragment {

    @Override
    protected TracksLoader createTracksLoader() {
        return VkMyWallTracksFragment::loadWallTracks;
    }

    /**
     * Adapts loadMyWall to the TracksLoader shape by accepting an offset and ignoring it. This is
     * consistent because paging is disabled.
     */
    private static void loadWallTracks(final Context context, final BiConsumer<Exception, List<TrackVk>> callback, final int offset) {
        VkApi.loadMyWall(context, callback);
    }

    @Override
    protected boolean isPagingEnabled() {
        return false;
    }

    @Override
    protected boolean isShuffleEnabled() {
        return false;
    }

    @Override
    public String getTitle() {
        return DeviceInfo.getString(R.string.vk_my_wall);
    }

}
