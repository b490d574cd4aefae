/*
 * Yandex artist that adds album and track counts to the shared artist base, whose albums are
 * AlbumYnd. Both counts go through the Parcel after the base fields, in the same order on read and
 * on write. The create factory makes an artist from an id and a name, with an empty genre and
 * image and both counts at zero.
 */
package com.solritra.murglar.common.library;

import android.os.Parcel;

/**
 * Артист на Yandex.
 */
public class ArtistYnd extends BaseArtist<AlbumYnd>
{
    public static final Creator<ArtistYnd> CREATOR = new Creator<ArtistYnd>()
    {
        @Override
        public ArtistYnd createFromParcel(Parcel in)
        {
            return new ArtistYnd(in);
        }

        @Override
        public ArtistYnd[] newArray(int size)
        {
            return new ArtistYnd[size];
        }
    };

    private int albumCount;
    private int trackCount;

    private ArtistYnd(Parcel in)
    {
        super(in);

        albumCount = in.readInt();
        trackCount = in.readInt();
    }

    /**
     * The counts are stored as given; nothing here checks them against the albums the base holds.
     */
    ArtistYnd(String artistId, String artistName, String artistGenre, String artistImageUrl, int albumCount,
              int trackCount)
    {
        super(artistId, artistName, artistGenre, artistImageUrl);

        this.albumCount = albumCount;
        this.trackCount = trackCount;
    }

    public int getAlbumCount()
    {
        return albumCount;
    }

    public int getTrackCount()
    {
        return trackCount;
    }

    /**
     * Supplies AlbumYnd.CREATOR through the hook the base class declares.
     */
    @Override
    Creator<AlbumYnd> getAlbumCreator()
    {
        return AlbumYnd.CREATOR;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);

        dest.writeInt(albumCount);
        dest.writeInt(trackCount);
    }

    public static ArtistYnd create(String id, String name)
    {
        return new ArtistYnd(id, name, "", "", 0, 0);
    }
}
