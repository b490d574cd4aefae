package com.solritra.murglar.common.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaMetadataCompat;

import com.annimon.stream.function.BiConsumer;

import app.player.LocalMediaUtils;

public class TrackLocal extends BaseTrack {
    /**
     * Android rebuilds a track from a Parcel through this creator, which hands the Parcel to the
     * private constructor.
     */
    public static final Parcelable.Creator<TrackLocal> CREATOR = new Parcelable.Creator<TrackLocal>() {
        @Override
        public TrackLocal createFromParcel(final Parcel parcel) {
            return new TrackLocal(parcel);
        }

        @Override
        public TrackLocal[] newArray(final int size) {
            return new TrackLocal[size];
        }
    };
    private static final long serialVersionUID = 1L;

    private String trackId;
    private int artistId;
    private int trackNumber;
    private int year;
    private int albumId;
    private String albumName;
    private String data;

    TrackLocal(String title, String artistName, long durationMs, String trackId, int trackNumber, int year, int albumId, String albumName, int artistId, String data) {
        super(title, artistName, durationMs, "", "file://" + data);
        this.trackId = trackId;
        this.trackNumber = trackNumber;
        this.year = year;
        this.albumId = albumId;
        this.albumName = albumName;
        this.artistId = artistId;
        this.data = data;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, after the base class has
     * consumed its part. Reordering either side would shift every later value.
     */
    private TrackLocal(Parcel parcel) {
        super(parcel);
        trackId = parcel.readString();
        artistId = parcel.readInt();
        trackNumber = parcel.readInt();
        year = parcel.readInt();
        albumId = parcel.readInt();
        albumName = parcel.readString();
        data = parcel.readString();
    }

    int getAlbumId() {
        return albumId;
    }

    String getAlbumName() {
        return albumName;
    }

    int getArtistId() {
        return artistId;
    }

    /**
     * Decodes the embedded art from the file at data on each call; no result is kept between
     * calls.
     */
    public Bitmap getCoverImage() {
        return LocalMediaUtils.extractAlbumArt(data);
    }

    public String getData() {
        return data;
    }

    @Override
    public MediaMetadataCompat toMediaMetadataCompat(boolean includeCover) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, getMediaId())
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getArtistName())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, getDurationMs())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, getTitle());
        // The art is read from the file only when a cover is requested, and it is then stored as a
        // bitmap alongside the two URI keys.
        if (includeCover) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, getBigCoverUrl())
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, getBigCoverUrl())
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, LocalMediaUtils.extractAlbumArt(data));
        }
        return builder.build();
    }

    @Override
    public String getMediaId() {
        return trackId;
    }

    public String getTrackId() {
        return trackId;
    }

    int getTrackNumber() {
        return trackNumber;
    }

    int getYear() {
        return year;
    }

    @Override
    public boolean hasLyrics() {
        // Reads the lyrics from the file on every call, and a null result counts as no lyrics.
        return LocalMediaUtils.readLyrics(this) != null;
    }

    @Override
    public void getLyrics(Context context, BiConsumer<Exception, String> callback) {
        // When there are no lyrics, the callback still fires once, with no error and an empty
        // string.
        if (!hasLyrics())
            callback.accept(null, "");
        else
            callback.accept(null, LocalMediaUtils.readLyrics(this));
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(trackId);
        parcel.writeInt(artistId);
        parcel.writeInt(trackNumber);
        parcel.writeInt(year);
        parcel.writeInt(albumId);
        parcel.writeString(albumName);
        parcel.writeString(data);
    }
}
