/*
 * Describes a track from the Yandex Music service, with album details, an optional subtitle in
 * additionalInfo and a separate big cover URL. The track starts without a download URL, so the
 * first getDownloadUrl call, by callback or blocking, resolves an MP3 URL through YandexMusicApi
 * and caches it. Lyrics are fetched and cached the same way when the hasLyrics flag is set.
 * getTitle appends the subtitle, and that decorated title is what toMediaMetadataCompat publishes.
 * Several has-methods treat "-1" or an empty string as absent.
 */
package com.solritra.murglar.common.library;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaMetadataCompat;

import org.apache.commons.lang3.StringUtils;

import java.util.concurrent.ExecutionException;

import com.annimon.stream.function.BiConsumer;

public class TrackYnd extends BaseTrack {
    /**
     * Android rebuilds a track from a Parcel through this creator, which hands the Parcel to the
     * private constructor.
     */
    public static final Parcelable.Creator<TrackYnd> CREATOR = new Parcelable.Creator<TrackYnd>() {
        @Override
        public TrackYnd createFromParcel(final Parcel parcel) {
            return new TrackYnd(parcel);
        }

        @Override
        public TrackYnd[] newArray(final int size) {
            return new TrackYnd[size];
        }
    };
    private static final long serialVersionUID = 1L;

    private String trackId;
    private String additionalInfo;
    private String artistId;
    private String albumId;
    private String albumName;
    private String albumAdditionalInfo;
    private String albumYear;
    private int indexInAlbum;
    private boolean hasLyrics;
    private String lyrics;
    private String bigCoverUrl;

    TrackYnd(String trackId, String artistName, String trackAdditionalInfo, String artistId, String trackName, String albumId, String albumName,
             String albumAdditionalInfo, String albumYear, String smallCoverUrl, String bigCoverUrl, int indexInAlbum, long trackDurationMs,
             boolean hasLyrics) {

        // The download URL starts as null, which getDownloadUrl treats as not yet resolved.
        super(trackName, artistName, trackDurationMs, smallCoverUrl, null);
        this.trackId = trackId;
        this.additionalInfo = trackAdditionalInfo;
        this.artistId = artistId;
        this.albumId = albumId;
        this.albumName = albumName;
        this.albumAdditionalInfo = albumAdditionalInfo;
        this.albumYear = albumYear;
        this.bigCoverUrl = bigCoverUrl;
        this.indexInAlbum = indexInAlbum;
        this.hasLyrics = hasLyrics;
    }

    /**
     * Reads follow the order of writeToParcel after the base fields. Fetched lyrics and the big
     * cover come back with the rest.
     */
    private TrackYnd(Parcel parcel) {
        super(parcel);
        trackId = parcel.readString();
        additionalInfo = parcel.readString();
        artistId = parcel.readString();
        albumId = parcel.readString();
        albumName = parcel.readString();
        albumAdditionalInfo = parcel.readString();
        albumYear = parcel.readString();
        indexInAlbum = parcel.readInt();
        hasLyrics = (parcel.readByte() != 0);
        lyrics = parcel.readString();
        bigCoverUrl = parcel.readString();
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public String getAlbumAdditionalInfo() {
        return albumAdditionalInfo;
    }

    public String getAlbumId() {
        return albumId;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getAlbumYear() {
        return albumYear;
    }

    public String getArtistId() {
        return artistId;
    }

    @Override
    public String getBigCoverUrl() {
        return AppUtils.pickUrl(coverUrl, bigCoverUrl);
    }

    @Override
    public void getDownloadUrl(Context context, BiConsumer<Exception, String> callback) {
        // A null or empty URL is resolved and cached on success. After that, the cached URL
        // answers at once.
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            // the resolved URL is cached on success
            YandexMusicApi.loadMp3Url(context, (t, url) -> {
                if (t == null) {
                    downloadUrl = url;
                }
                // After an error the callback gets the unchanged field, which may still be null or
                // empty, alongside the exception.
                callback.accept(t, downloadUrl);
            }, trackId);
        } else {
            callback.accept(null, downloadUrl);
        }
    }

    @Override
    public void getLyrics(Context context, BiConsumer<Exception, String> callback) {
        // No request is made when the track was built with hasLyrics set to false.
        if (!hasLyrics()) {
            callback.accept(null, "");
        } else {
            // An empty cached text is treated as missing and fetched again.
            if (lyrics == null || lyrics.isEmpty()) {
                YandexMusicApi.loadLyrics(context, (t, text) -> {
                    if (t == null) {
                        lyrics = text;
                    }
                    // The fetched text is passed on directly, even when an error came with it.
                    callback.accept(t, text);
                }, trackId);
            } else {
                callback.accept(null, lyrics);
            }
        }
    }

    @Override
    public String getTitle() {
        // StringUtils.isEmpty covers both null and empty. For example, title "Song" with
        // additionalInfo "Live" becomes "Song (Live)", while null or "" leaves it as "Song".
        if (StringUtils.isEmpty(additionalInfo)) {
            return super.getTitle();
        } else {
            return String.format("%s (%s)", super.getTitle(), additionalInfo);
        }
    }

    @Override
    public MediaMetadataCompat toMediaMetadataCompat(boolean includeCover) {
        // The album name is included here, and the title comes from the overridden getTitle, so it
        // already carries any additional info.
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, getMediaId())
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getArtistName())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, getAlbumName())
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
        // Any field added here needs a matching read at the same position in the Parcel
        // constructor.
        super.writeToParcel(parcel, flags);
        parcel.writeString(trackId);
        parcel.writeString(additionalInfo);
        parcel.writeString(artistId);
        parcel.writeString(albumId);
        parcel.writeString(albumName);
        parcel.writeString(albumAdditionalInfo);
        parcel.writeString(albumYear);
        parcel.writeInt(indexInAlbum);
        parcel.writeByte((byte) (hasLyrics ? 1 : 0));
        parcel.writeString(lyrics);
        parcel.writeString(bigCoverUrl);
    }

    @Override
    public String getDownloadUrl(Context context) throws ExecutionException, InterruptedException {
        // Shares the downloadUrl cache with the callback form. Only a NullPointerException is
        // rewrapped; other exceptions pass through.
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            try {
                downloadUrl = YandexMusicApi.getMp3UrlSync(context, trackId);
            } catch (NullPointerException e) {
                throw new ExecutionException(e);
            }
        }
        return downloadUrl;
    }

    String getLyrics(Context context) throws ExecutionException, InterruptedException {
        // Only null triggers the fetch, so an empty string, once stored, is returned without
        // another request.
        if (lyrics == null) {
            try {
                lyrics = YandexMusicApi.getLyricsSync(context, trackId);
            } catch (NullPointerException e) {
                throw new ExecutionException(e);
            }
        }
        return lyrics;
    }

    @Override
    public String getMediaId() {
        // The media id joins trackId and artistId; for example, "10" and "3" give "10_3".
        return trackId + "_" + artistId;
    }

    public int getIndexInAlbum() {
        return indexInAlbum;
    }

    /**
     * Package-private, so only code in this package can renumber a track. A value of -1 makes
     * hasIndexInAlbum return false.
     */
    void setIndexInAlbum(int indexInAlbum) {
        this.indexInAlbum = indexInAlbum;
    }

    public String getTrackId() {
        return trackId;
    }

    public boolean hasAlbum() {
        // Expects albumId to be non-null. The string "-1" marks a track without an album.
        return !albumId.equals("-1");
    }

    public boolean hasAlbumAdditionalInfo() {
        // Expects albumAdditionalInfo to be non-null; an empty string means there is none.
        return !albumAdditionalInfo.isEmpty();
    }

    public boolean hasAlbumYear() {
        // Expects albumYear to be non-null; an empty string means the year is unknown.
        return !albumYear.isEmpty();
    }

    public boolean hasIndexInAlbum() {
        return indexInAlbum != -1;
    }

    @Override
    public boolean hasLyrics() {
        return hasLyrics;
    }
}
