package com.solritra.murglar.common.library;

import android.support.v4.media.MediaMetadataCompat;

/**
 * A track of no particular source, for the tests of the queue and the cache.
 */
public class FakeTrack extends BaseTrack {
    private final String id;

    public FakeTrack(String id, String title, String artistName, String downloadUrl) {
        super(title, artistName, 1000, "", downloadUrl);
        this.id = id;
    }

    @Override
    public MediaMetadataCompat toMediaMetadataCompat(boolean setCoverUri) {
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .build();
    }

    @Override
    public String getMediaId() {
        return id;
    }
}
