/*
 * Lists the tracks on one group's wall in a single request, since paging is off. The group is
 * resolved from the int key in the arguments through the DownloadProvider store. The loader
 * ignores its offset, and shuffle is disabled.
 */
package com.solritra.murglar.vk.fragments;

import android.content.Context;
import android.os.Bundle;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.GroupVk;
import com.solritra.murglar.common.library.TrackVk;
import com.solritra.murglar.common.library.VkApi;

import com.annimon.stream.Optional;

import java.util.List;

import com.annimon.stream.function.BiConsumer;

import mpegts2.DeviceInfo;
import com.solritra.murglar.common.utils.DownloadProvider;

public class VkGroupWallTracksFragment extends VkTracksFragment {

    /**
     * Empty when arguments are missing or the store returns null. A stored object of another type
     * throws on the GroupVk cast.
     */
    private Optional<GroupVk> getGroup() {
        return Optional.ofNullable(getArguments())
                .map(VkGroupWallTracksFragment::readGroupId)
                .map(DownloadProvider.getInstance()::get)
                .map(GroupVk.class::cast);
    }

    /**
     * Reads 0 when the key is missing.
     */
    private static Integer readGroupId(final Bundle bundle) {
        return bundle.getInt("com.solritra.murglar.GROUP");
    }

    private static String formatTitle(final GroupVk group) {
        return String.format("%s %s", DeviceInfo.getString(R.string.wall_from), group.getName());
    }

    @Override
    protected TracksLoader createTracksLoader() {
        return this::loadWallTracks;
    }

    /**
     * The offset is dropped because loadWall takes only the owner id, which matches paging being
     * off. A missing group is reported through the callback as an IllegalStateException.
     */
    private void loadWallTracks(final Context context, final BiConsumer<Exception, List<TrackVk>> callback, final int offset) {
        final Optional<GroupVk> group = getGroup();
        if (group.isPresent()) {
            VkApi.loadWall(context, callback, group.get().getId());
        } else {
            callback.accept(new IllegalStateException(DeviceInfo.getString(R.string.no_data)), null);
        }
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
        // Falls back to an empty title when the group is gone.
        return getGroup().map(VkGroupWallTracksFragment::formatTitle).orElse("");
    }

}
