/*
 * Lists the tracks from one friend's wall in a single request, since paging is off. The friend is
 * resolved from the int key in the arguments through the DownloadProvider store. The loader
 * ignores the offset it is given, and shuffle is disabled.
 */
package com.solritra.murglar.vk.fragments;

import android.content.Context;
import android.os.Bundle;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.TrackVk;
import com.solritra.murglar.common.library.UserVk;
import com.solritra.murglar.common.library.VkApi;

import com.annimon.stream.Optional;

import java.util.List;

import com.annimon.stream.function.BiConsumer;

import mpegts2.DeviceInfo;
import com.solritra.murglar.common.utils.DownloadProvider;

public class VkFriendWallTracksFragment extends VkTracksFragment {

    /**
     * Empty on missing arguments or a null store entry. A stored object that is not a UserVk
     * throws ClassCastException.
     */
    private Optional<UserVk> getFriend() {
        return Optional.ofNullable(getArguments())
                .map(VkFriendWallTracksFragment::readFriendId)
                .map(DownloadProvider.getInstance()::get)
                .map(UserVk.class::cast);
    }

    /**
     * Returns 0 when the FRIEND key is absent.
     */
    private static Integer readFriendId(final Bundle bundle) {
        return bundle.getInt("com.solritra.murglar.FRIEND");
    }

    private static String formatTitle(final UserVk user) {
        return String.format("%s %s", DeviceInfo.getString(R.string.wall_from), user.getName());
    }

    @Override
    protected TracksLoader createTracksLoader() {
        return this::loadWallTracks;
    }

    /**
     * The offset argument is dropped: loadWall takes only the owner id, which matches
     * isPagingEnabled returning false. A missing friend is reported as an IllegalStateException
     * through the callback.
     */
    private void loadWallTracks(final Context context, final BiConsumer<Exception, List<TrackVk>> callback, final int offset) {
        final Optional<UserVk> friend = getFriend();
        if (friend.isPresent()) {
            VkApi.loadWall(context, callback, friend.get().getId());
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
        // Falls back to an empty title when the friend can't be resolved.
        return getFriend().map(VkFriendWallTracksFragment::formatTitle).orElse("");
    }
}
