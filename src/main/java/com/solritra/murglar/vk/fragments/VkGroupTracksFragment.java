/*
 * Lists the audio tracks of one group, fetched page by page through VkApi.loadGroupTracks. The
 * group comes from the int key in the arguments, which the DownloadProvider store maps back to a
 * GroupVk. The title and every page load repeat that lookup, and shuffle is off.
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

public class VkGroupTracksFragment extends VkTracksFragment {

    /**
     * Empty on missing arguments or a null store entry. A non-GroupVk entry throws
     * ClassCastException.
     */
    private Optional<GroupVk> getGroup() {
        return Optional.ofNullable(getArguments())
                .map(VkGroupTracksFragment::readGroupId)
                .map(DownloadProvider.getInstance()::get)
                .map(GroupVk.class::cast);
    }

    /**
     * Returns 0 when the GROUP key is absent.
     */
    private static Integer readGroupId(final Bundle bundle) {
        return bundle.getInt("com.solritra.murglar.GROUP");
    }

    private static String formatTitle(final GroupVk group) {
        return String.format("%s %s", DeviceInfo.getString(R.string.audios_from), group.getName());
    }

    @Override
    protected TracksLoader createTracksLoader() {
        return this::loadTracks;
    }

    /**
     * The base class offset is forwarded unchanged to the group track call. A missing group
     * becomes an IllegalStateException passed to the callback with a null list.
     */
    private void loadTracks(final Context context, final BiConsumer<Exception, List<TrackVk>> callback, final int offset) {
        final Optional<GroupVk> group = getGroup();
        if (group.isPresent()) {
            VkApi.loadGroupTracks(context, callback, group.get().getId(), offset);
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
        // An unresolved group gives an empty title.
        return getGroup().map(VkGroupTracksFragment::formatTitle).orElse("");
    }
}
