/*
 * Yandex album that adds an artist id, a year and a separate cover URL to the shared playlist
 * base, and parcels them after the base fields. A placeholder album can be made with id "-1" and a
 * title and genre taken from resources. For that placeholder, getTrackCount counts the tracks
 * actually held instead of returning the stored zero. getCoverUrl leaves the choice between the
 * base image URL and this class's cover URL to AppUtils.pickUrl.
 */
package com.solritra.murglar.common.library;

import android.os.Parcel;

import com.solritra.murglar.R;

import mpegts2.DeviceInfo;

/**
 * Альбом Yandex.
 */
public class AlbumYnd extends BasePlaylist<TrackYnd>
{
    public static final Creator<AlbumYnd> CREATOR = new Creator<AlbumYnd>()
    {
        @Override
        public AlbumYnd createFromParcel(Parcel in)
        {
            return new AlbumYnd(in);
        }

        @Override
        public AlbumYnd[] newArray(int size)
        {
            return new AlbumYnd[size];
        }
    };

    private String artistId;
    private String albumYear;
    private String coverUrl;

    private AlbumYnd(Parcel in)
    {
        super(in);

        artistId = in.readString();
        albumYear = in.readString();
        coverUrl = in.readString();
    }

    /**
     * Unlike AlbumDzr, the genre is passed to the base, and the year comes last in the parameter
     * list.
     */
    AlbumYnd(String albumId, String title, String genre, String artistId, String targetAlbumCoverUrl,
             String albumCoverUrl, int trackCount, String year)
    {
        super(albumId, title, genre, targetAlbumCoverUrl, trackCount);

        this.artistId = artistId;
        this.albumYear = year;
        this.coverUrl = albumCoverUrl;
    }

    // альбом-заглушка с id "-1", название и жанр берутся из строковых ресурсов
    static AlbumYnd createPlaceholder(String albumYear)
    {
        return new AlbumYnd(
                "-1",
                DeviceInfo.getString(R.string.unknown_album),
                DeviceInfo.getString(R.string.unknown_genre),
                "",
                null,
                "",
                0,
                albumYear
        );
    }

    public static AlbumYnd create(String id, String title)
    {
        return new AlbumYnd(id, title, "", "", "", "", 0, "");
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
    Creator<TrackYnd> getTrackCreator()
    {
        return TrackYnd.CREATOR;
    }

    public String getCoverUrl()
    {
        return AppUtils.pickUrl(imageUrl, coverUrl);
    }

    /**
     * The "-1" placeholder stores a count of 0, so with three tracks added the result is 3. Any
     * other id returns the count given at construction.
     */
    @Override
    public int getTrackCount()
    {
        return id.equals("-1") ?
                getTracks().size() : super.getTrackCount();
    }

    /**
     * Must write in the order the parcel constructor reads: base fields, then artistId, albumYear
     * and coverUrl.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);

        dest.writeString(artistId);
        dest.writeString(albumYear);
        dest.writeString(coverUrl);
    }
}
