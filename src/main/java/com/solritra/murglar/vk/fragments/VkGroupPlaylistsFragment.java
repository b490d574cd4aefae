/*
 * Shows the playlists of one group, paged by the base playlist screen. The group arrives as an int
 * key under the GROUP name, and the DownloadProvider store maps it back to a GroupVk. The title
 * and every page load repeat that lookup.
 */
package com.solritra.murglar.vk.fragments;

import android.content.Context;
import android.os.Bundle;

import com.solritra.murglar.R;
import com.solritra.murglar.common.library.GroupVk;
import com.solritra.murglar.common.library.PlaylistVk;
import com.solritra.murglar.common.library.VkApi;

import com.annimon.stream.Optional;

import java.util.List;

import com.annimon.stream.function.BiConsumer;

import mpegts2.DeviceInfo;
import com.solritra.murglar.common.utils.DownloadProvider;

public class VkGroupPlaylistsFragment extends VkPlaylistsFragment {

    /**
     * Empty when there are no arguments or the store returns null. An entry that is not a GroupVk
     * throws ClassCastException on the cast.
     */
    private Optional<GroupVk> getGroup() {
        return Optional.ofNullable(getArguments())
                .map(VkGroupPlaylistsFragment::readGroupId)
                .map(DownloadProvider.getInstance()::get)
                .map(GroupVk.class::cast);
    }

    /**
     * Bundle.getInt returns 0 for a missing key, and that 0 is still looked up.
     */
    private static Integer readGroupId(final Bundle bundle) {
        return bundle.getInt("com.solritra.murglar.GROUP");
    }

    private static String formatTitle(final GroupVk group) {
        return String.format("%s %s", DeviceInfo.getString(R.string.playlists_from), group.getName());
    }

    @Override
    protected PlaylistsLoader createLoader() {
        return this::loadPlaylists;
    }

    /**
     * Uses the same owner playlist call as the friend screen, with the group's id. A missing group
     * is reported through the callback rather than thrown.
     */
    private void loadPlaylists(final Context context, final BiConsumer<Exception, List<PlaylistVk>> callback, final int offset) {
        final Optional<GroupVk> group = getGroup();
        if (group.isPresent()) {
            VkApi.loadOwnerPlaylists(context, callback, group.get().getId(), offset);
        } else {
            callback.accept(new IllegalStateException(DeviceInfo.getString(R.string.no_data)), null);
        }
    }

    @Override
    public String getTitle() {
        // The title is empty when the group can't be resolved.
        return getGroup().map(VkGroupPlaylistsFragment::formatTitle).orElse("");
    }
}
