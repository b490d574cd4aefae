/*
 * Describes a track from the VK service, identified by the pair of trackId and ownerId. It carries
 * the add, delete, recommendation and URL hashes that other library code reads through
 * package-private getters. The stream URL and the lyrics are fetched lazily from VkApi, either by
 * callback or by a blocking call, and are cached in downloadUrl and lyrics so that later calls
 * skip the request. Because lyrics is written to the Parcel, fetched text survives parceling. A
 * lyricsId of "0" marks a track without lyrics.
 */
package com.solritra.murglar.common.library;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaMetadataCompat;

import java.util.concurrent.ExecutionException;

import com.annimon.stream.function.BiConsumer;

public class TrackVk extends BaseTrack {
    /**
     * Android rebuilds a track from a Parcel through this creator, which hands the Parcel to the
     * private constructor.
     */
    public static final Parcelable.Creator<TrackVk> CREATOR = new Parcelable.Creator<TrackVk>() {
        @Override
        public TrackVk createFromParcel(final Parcel parcel) {
            return new TrackVk(parcel);
        }

        @Override
        public TrackVk[] newArray(final int size) {
            return new TrackVk[size];
        }
    };
    private static final long serialVersionUID = 1L;

    private String trackId;
    private String ownerId;
    private String addHash;
    private String deleteHash;
    private String recommendationHash;
    private String urlFirstHash;
    private String urlSecondHash;
    private String lyrics;
    private String lyricsId;
    private boolean restricted;

    TrackVk(String artistName, String trackName, long durationMs, String coverUrl, String downloadUrl, String trackId, String ownerId, String addHash,
            String deleteHash, String recommendationHash, String urlFirstHash, String urlSecondHash, String lyricsId, boolean restricted) {

        // Here artistName precedes trackName in the parameter list, while the base constructor
        // takes the title first.
        super(trackName, artistName, durationMs, coverUrl, downloadUrl);
        this.trackId = trackId;
        this.ownerId = ownerId;
        this.addHash = addHash;
        this.deleteHash = deleteHash;
        this.recommendationHash = recommendationHash;
        this.urlFirstHash = urlFirstHash;
        this.urlSecondHash = urlSecondHash;
        this.lyricsId = lyricsId;
        this.restricted = restricted;
    }

    /**
     * Reads mirror writeToParcel field for field after the base fields. The lyrics field has no
     * constructor parameter and is restored only here.
     */
    private TrackVk(Parcel parcel) {
        super(parcel);
        trackId = parcel.readString();
        ownerId = parcel.readString();
        addHash = parcel.readString();
        deleteHash = parcel.readString();
        recommendationHash = parcel.readString();
        urlFirstHash = parcel.readString();
        urlSecondHash = parcel.readString();
        lyrics = parcel.readString();
        lyricsId = parcel.readString();
        restricted = (parcel.readByte() != 0);
    }

    @Override
    public void getDownloadUrl(Context context, BiConsumer<Exception, String> callback) {
        // A null or empty downloadUrl triggers a request. Once the URL is set, later calls answer
        // at once from the cached value.
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            // the resolved URL is cached on success
            VkApi.resolveTrackUrl(context, (t, url) -> {
                // On an error the field keeps its previous value, and the callback receives that
                // value together with the exception.
                if (t == null) {
                    downloadUrl = url;
                }
                callback.accept(t, downloadUrl);
            }, trackId, ownerId, urlFirstHash, urlSecondHash);
        } else {
            callback.accept(null, downloadUrl);
        }
    }

    @Override
    public void getLyrics(Context context, BiConsumer<Exception, String> callback) {
        // When lyricsId is "0", the callback gets an empty string and no error, and no request is
        // made.
        if (!hasLyrics()) {
            callback.accept(null, "");
        } else {
            // An empty cached text counts as missing, so it is fetched again.
            if (lyrics == null || lyrics.isEmpty()) {
                VkApi.requestLyrics(context, (t, text) -> {
                    if (t == null) {
                        lyrics = text;
                    }
                    // The fetched text is passed on directly, even when an error came with it.
                    callback.accept(t, text);
                }, ownerId, trackId, lyricsId);
            } else {
                callback.accept(null, lyrics);
            }
        }
    }

    @Override
    public MediaMetadataCompat toMediaMetadataCompat(boolean includeCover) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, getMediaId())
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getArtistName())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, getDurationMs())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, getTitle());
        if (includeCover) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, getBigCoverUrl())
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, getBigCoverUrl());
        }
        return builder.build();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(trackId);
        parcel.writeString(ownerId);
        parcel.writeString(addHash);
        parcel.writeString(deleteHash);
        parcel.writeString(recommendationHash);
        parcel.writeString(urlFirstHash);
        parcel.writeString(urlSecondHash);
        parcel.writeString(lyrics);
        parcel.writeString(lyricsId);
        parcel.writeByte((byte) (restricted ? 1 : 0));
    }

    @Override
    public String getDownloadUrl(Context context) throws ExecutionException, InterruptedException {
        // Blocking counterpart of the callback form. It shares the same downloadUrl cache, so a
        // URL resolved by either path is reused by both.
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            try {
                downloadUrl = VkApi.resolveTrackUrlBlocking(context, trackId, ownerId, urlFirstHash, urlSecondHash);
            } catch (NullPointerException e) {
                throw new ExecutionException(e);
            }
        }
        return downloadUrl;
    }

    String getLyrics(Context context) throws ExecutionException, InterruptedException {
        // Unlike the callback form, only null counts as missing here, so an empty string, once
        // fetched, is kept and returned.
        if (lyrics == null) {
            try {
                lyrics = VkApi.fetchLyrics(context, ownerId, trackId, lyricsId);
            } catch (NullPointerException e) {
                throw new ExecutionException(e);
            }
        }
        return lyrics;
    }

    String getAddHash() {
        return addHash;
    }

    String getDeleteHash() {
        return deleteHash;
    }

    @Override
    public String getMediaId() {
        // Joins trackId and then ownerId: trackId "5" and ownerId "7" give "5_7", while
        // getVkShortId gives "7_5" for the same track.
        return trackId + "_" + ownerId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    String getRecommendationHash() {
        return recommendationHash;
    }

    public String getTrackId() {
        return trackId;
    }

    String getUrlFirstHash() {
        return urlFirstHash;
    }

    String getUrlSecondHash() {
        return urlSecondHash;
    }

    public String getVkShortId() {
        return ownerId + "_" + trackId;
    }

    @Override
    public boolean hasLyrics() {
        // Expects lyricsId to be non-null. Only the exact string "0" reports that there are no
        // lyrics.
        return !lyricsId.equals("0");
    }

    public boolean isRestricted() {
        return restricted;
    }
}
