/*
 * Deezer album that adds an artist id, a year and a cover URL to the shared playlist base and
 * carries them through an Android Parcel. The parcel constructor and writeToParcel must keep the
 * same order: base fields first, then artistId, albumYear and coverUrl. The create factory builds
 * a bare album from an id and a title, with empty strings and a track count of zero.
 */
package com.solritra.murglar.common.library;

import android.os.Parcel;

/**
 * Альбом deezer.
 */
public class AlbumDzr extends BasePlaylist<TrackDzr>
{
    /**
     * Android looks up this public static field to rebuild AlbumDzr objects from a Parcel.
     */
    public static final Creator<AlbumDzr> CREATOR = new Creator<AlbumDzr>()
    {
        @Override
        public AlbumDzr createFromParcel(Parcel in)
        {
            return new AlbumDzr(in);
        }

        @Override
        public AlbumDzr[] newArray(int size)
        {
            return new AlbumDzr[size];
        }
    };

    private String artistId;
    private String albumYear;
    private String coverUrl;

    private AlbumDzr(Parcel in)
    {
        super(in);

        artistId = in.readString();
        albumYear = in.readString();
        coverUrl = in.readString();
    }

    /**
     * The third base argument is always an empty string, targetAlbumCoverUrl goes to the base, and
     * albumCoverUrl is stored here as coverUrl.
     */
    AlbumDzr(String albumId, String albumName, String artistId, String albumYear, String targetAlbumCoverUrl,
             String albumCoverUrl, int trackCount)
    {
        super(albumId, albumName, "", targetAlbumCoverUrl, trackCount);

        this.artistId = artistId;
        this.albumYear = albumYear;
        this.coverUrl = albumCoverUrl;
    }

    public String getArtistId()
    {
        return artistId;
    }

    public String getAlbumYear()
    {
        return albumYear;
    }

    @Override
    Creator<TrackDzr> getTrackCreator()
    {
        return TrackDzr.CREATOR;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);

        dest.writeString(artistId);
        dest.writeString(albumYear);
        dest.writeString(coverUrl);
    }

    /**
     * Builds a minimal album: for example, create("12", "X") gives an empty artist id, year and
     * covers and a track count of 0.
     */
    public static AlbumDzr create(String id, String title)
    {
        return new AlbumDzr(id, title, "", "", "", "", 0);
    }
}
