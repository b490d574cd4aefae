/*
 * Shows the playlists of one friend, paged by the base playlist screen. The arguments hold an int
 * key under the FRIEND name, and getFriend turns it back into a UserVk through the shared
 * DownloadProvider store. The title and every page load repeat that lookup.
 */
package com.solritra.murglar.vk.fragments;

import android.content.Context;
import android.os.Bundle;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.PlaylistVk;
import com.solritra.murglar.common.library.UserVk;
import com.solritra.murglar.common.library.VkApi;

import com.annimon.stream.Optional;

import java.util.List;

import com.annimon.stream.function.BiConsumer;

import mpegts2.DeviceInfo;
import com.solritra.murglar.common.utils.DownloadProvider;

public class VkFriendPlaylistsFragment extends VkPlaylistsFragment {

    /**
     * Empty when there are no arguments or the store returns null for the key. A stored object
     * that is not a UserVk makes the cast throw ClassCastException.
     */
    private Optional<UserVk> getFriend() {
        return Optional.ofNullable(getArguments())
                .map(VkFriendPlaylistsFragment::readFriendId)
                .map(DownloadProvider.getInstance()::get)
                .map(UserVk.class::cast);
    }

    /**
     * Bundle.getInt gives 0 when the key is absent, so a missing key still reaches the store
     * lookup as 0.
     */
    private static Integer readFriendId(final Bundle bundle) {
        return bundle.getInt("com.solritra.murglar.FRIEND");
    }

    private static String formatTitle(final UserVk user) {
        return String.format("%s %s", DeviceInfo.getString(R.string.playlists_from), user.getName());
    }

    @Override
    protected PlaylistsLoader createLoader() {
        return this::loadPlaylists;
    }

    /**
     * A missing friend is reported through the callback rather than thrown, so the list callbacks
     * handle it like any other load error.
     */
    private void loadPlaylists(final Context context, final BiConsumer<Exception, List<PlaylistVk>> callback, final int offset) {
        final Optional<UserVk> friend = getFriend();
        if (friend.isPresent()) {
            VkApi.loadOwnerPlaylists(context, callback, friend.get().getId(), offset);
        } else {
            callback.accept(new IllegalStateException(DeviceInfo.getString(R.string.no_data)), null);
        }
    }

    @Override
    public String getTitle() {
        // The title falls back to an empty string when the friend can't be resolved.
        return getFriend().map(VkFriendPlaylistsFragment::formatTitle).orElse("");
    }
}
