package com.solritra.murglar.common.library;

import android.os.Parcel;

/**
 * Артист с Deezer.
 */
public class ArtistDzr extends BaseArtist<AlbumDzr>
{
    public static final Creator<ArtistDzr> CREATOR = new Creator<ArtistDzr>()
    {
        @Override
        public ArtistDzr createFromParcel(Parcel in)
        {
            return new ArtistDzr(in);
        }

        @Override
        public ArtistDzr[] newArray(int size)
        {
            return new ArtistDzr[size];
        }
    };

    private int albumCount;

    /**
     * Reads the base artist fields first, then albumCount, the same order writeToParcel uses.
     */
    private ArtistDzr(Parcel in)
    {
        super(in);

        albumCount = in.readInt();
    }

    ArtistDzr(String artistId, String artistName, String artistImageUrl, int albumCount)
    {
        // Deezer artists are built with an empty genre.
        super(artistId, artistName, "", artistImageUrl);

        this.albumCount = albumCount;
    }

    public int getAlbumCount()
    {
        return albumCount;
    }

    @Override
    Creator<AlbumDzr> getAlbumCreator()
    {
        return AlbumDzr.CREATOR;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);

        dest.writeInt(albumCount);
    }

    /**
     * Builds an artist from id and name only. The image is empty and the album count is 0.
     */
    public static ArtistDzr create(String id, String name)
    {
        return new ArtistDzr(id, name, "", 0);
    }
}
