/*
 * Yandex playlist of TrackYnd items that adds an artist id, a year and its own cover URL to the
 * shared playlist base. The three extra fields follow the base fields in the Parcel as artistId,
 * coverUrl and albumYear, on both the read and the write side.
 */
package com.solritra.murglar.common.library;

import android.os.Parcel;

/**
 * Плейлист с Yandex.
 */
public class PlaylistYnd extends BasePlaylist<TrackYnd> {
    public static final Creator<PlaylistYnd> CREATOR = new Creator<PlaylistYnd>() {
        @Override
        public PlaylistYnd createFromParcel(Parcel in) {
            return new PlaylistYnd(in);
        }

        @Override
        public PlaylistYnd[] newArray(int size) {
            return new PlaylistYnd[size];
        }
    };

    private String artistId;
    private String coverUrl;
    private String albumYear;

    private PlaylistYnd(Parcel in) {
        super(in);

        artistId = in.readString();
        coverUrl = in.readString();
        albumYear = in.readString();
    }

    /**
     * targetCoverUrl goes to the base, while coverUrl is stored here and returned by getCoverUrl.
     * The year is the fifth parameter but is parcelled last.
     */
    PlaylistYnd(String playlistId, String playlistName, String description, String targetCoverUrl,
                String albumYear, int trackCount, String artistId, String coverUrl) {
        super(playlistId, playlistName, description, targetCoverUrl, trackCount);

        this.artistId = artistId;
        this.coverUrl = coverUrl;
        this.albumYear = albumYear;
    }

    @Override
    Creator<TrackYnd> getTrackCreator() {
        return TrackYnd.CREATOR;
    }

    /**
     * Returns the stored field directly, unlike AlbumYnd, which passes its value through
     * AppUtils.pickUrl.
     */
    public String getCoverUrl() {
        return coverUrl;
    }

    public String getArtistId() {
        return artistId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(artistId);
        dest.writeString(coverUrl);
        dest.writeString(albumYear);
    }
}
