/*
 * Builds tracks for the list tests: TrackLocal objects whose artist and file path come from the
 * id, and OnlineTrack objects that answer their size lookup at once. OnlineTrackItem is the list
 * row for an OnlineTrack.
 */
package com.solritra.murglar.common.library;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;

import com.annimon.stream.function.BiConsumer;

import com.solritra.murglar.R;
import com.solritra.murglar.common.views.BaseTrackItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks for the list tests: device tracks, and tracks of an online source with their row.
 */
public final class ListsTracks {
    /**
     * Static factories only.
     */
    private ListsTracks() {
    }

    public static TrackLocal local(String id, String title) {
        // For example, id "7" gives artist "Artist 7" and path "/music/7.mp3".
        return new TrackLocal(title, "Artist " + id, 180000, id, 1, 2020, 1, "Album", 1, "/music/" + id + ".mp3");
    }

    /**
     * Presets size and bitrate; a later getFileSizeAndBitrate call overwrites them with 3,000,000
     * and 128.
     */
    public static OnlineTrack online(String id, Long fileSize, Integer bitrate) {
        OnlineTrack track = new OnlineTrack(id);
        track.fileSize = fileSize;
        track.bitrate = bitrate;
        return track;
    }

    /**
     * Ids run from from to from + count - 1; online(5, 3) gives tracks "5", "6" and "7", and count
     * 0 gives an empty list.
     */
    public static List<OnlineTrack> online(int from, int count) {
        List<OnlineTrack> tracks = new ArrayList<>();
        for (int i = from; i < from + count; i++) {
            tracks.add(new OnlineTrack(String.valueOf(i)));
        }
        return tracks;
    }

    /**
     * Has an empty cover and download URL, so it can only be listed, not fetched.
     */
    public static class OnlineTrack extends BaseTrack {
        private final String id;

        OnlineTrack(String id) {
            super("Song " + id, "Band", 200000, "", "");
            this.id = id;
        }

        @Override
        public MediaMetadataCompat toMediaMetadataCompat(boolean setCoverUri) {
            return new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id).build();
        }

        @Override
        public String getMediaId() {
            return id;
        }

        /** The size lookup answers at once: 3 MB at 128 kbit/s. */
        @Override
        public void getFileSizeAndBitrate(Context context, BiConsumer<Exception, BaseTrack> callback) {
            fileSize = 3_000_000L;
            bitrate = 128;
            // The callback runs on the calling thread before this method returns.
            callback.accept(null, this);
        }
    }

    public static class OnlineTrackItem extends BaseTrackItem<OnlineTrack> {
        public OnlineTrackItem(OnlineTrack track) {
            super(track);
        }

        @Override
        protected int getMenuResId() {
            // Reuses the popup menu of device tracks.
            return R.menu.menu_track_popup_local;
        }

        @Override
        protected String getCopyText(OnlineTrack track) {
            return track.getMediaId();
        }
    }
}
