/*
 * Holds an artist's id, name, genre and cover URL plus the albums loaded for it, and sends all of
 * them through a Parcel. Subclasses supply the Creator that rebuilds each album, and append their
 * own fields after the base ones when writing and reading.
 */
package com.solritra.murglar.common.library;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Артист: данные для отображения и загруженные альбомы.
 */
public abstract class BaseArtist<A extends BasePlaylist<?>> implements Parcelable
{
    protected String id;
    protected String name;
    protected String genre;
    protected String imageUrl;
    /**
     * Created together with the object, so the Parcel constructor can fill it and it is never
     * null.
     */
    private final List<A> albums = new ArrayList<>();

    BaseArtist(String id, String name, String genre, String imageUrl)
    {
        this.id = id;
        this.name = name;
        this.genre = genre;
        this.imageUrl = imageUrl;
    }

    /**
     * Reads the fields in writeToParcel's order; subclasses read their own fields after these.
     */
    BaseArtist(Parcel in)
    {
        id = in.readString();
        name = in.readString();
        genre = in.readString();
        imageUrl = in.readString();
        in.readTypedList(albums, getAlbumCreator());
    }

    /**
     * Called from the Parcel constructor before any subclass field is set, so it must not read
     * instance state.
     */
    abstract Creator<A> getAlbumCreator();

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getGenre()
    {
        return genre;
    }

    public String getCoverUrl()
    {
        return imageUrl;
    }

    public boolean hasCover()
    {
        // Null and an empty string both count as no cover.
        return imageUrl != null && !imageUrl.isEmpty();
    }

    /**
     * The loaded albums; the list is filled in place by the loaders.
     */
    public List<A> getAlbums()
    {
        return albums;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(genre);
        dest.writeString(imageUrl);
        dest.writeTypedList(albums);
    }
}
