/*
 * Lists the audio tracks of one friend, fetched page by page from VkApi.loadOwnerTracks. The
 * friend comes from the int key in the arguments, which the shared DownloadProvider store maps
 * back to a UserVk. The title and every page load repeat that lookup, and shuffle is off.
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

public class VkFriendTracksFragment extends VkTracksFragment {

    /**
     * Empty when arguments are missing or the store returns null. A stored object of another type
     * throws ClassCastException.
     */
    private Optional<UserVk> getFriend() {
        return Optional.ofNullable(getArguments())
                .map(VkFriendTracksFragment::readFriendId)
                .map(DownloadProvider.getInstance()::get)
                .map(UserVk.class::cast);
    }

    /**
     * A missing key reads as 0, the Bundle.getInt default.
     */
    private static Integer readFriendId(final Bundle bundle) {
        return bundle.getInt("com.solritra.murglar.FRIEND");
    }

    private static String formatTitle(final UserVk user) {
        return String.format("%s %s", DeviceInfo.getString(R.string.audios_from), user.getName());
    }

    @Override
    protected TracksLoader createTracksLoader() {
        return this::loadTracks;
    }

    /**
     * The offset from the base class is passed on unchanged. A missing friend is reported as an
     * IllegalStateException through the callback, with a null list.
     */
    private void loadTracks(final Context context, final BiConsumer<Exception, List<TrackVk>> callback, final int offset) {
        final Optional<UserVk> friend = getFriend();
        if (friend.isPresent()) {
            VkApi.loadOwnerTracks(context, callback, friend.get().getId(), offset);
        } else {
            callback.accept(new IllegalStateException(DeviceInfo.getString(R.string.no_data)), null);
        }
    }

    @Override
    protected boolean isShuffleEnabled() {
        return false;
    }

    @Override
    public String getTitle() {
        // The title is empty rather than an error when the friend can't be found.
        return getFriend().map(VkFriendTracksFragment::formatTitle).orElse("");
    }
}
