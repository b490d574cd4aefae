/*
 * Holds a playlist's or album's id, title, description, cover URL and stated track count plus the
 * tracks loaded so far, and sends them through a Parcel. Subclasses give the Creator for their
 * track type and append their own fields after the base ones on both write and read.
 */
package com.solritra.murglar.common.library;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Плейлист или альбом: данные для отображения и загруженные треки.
 */
public abstract class BasePlaylist<T extends BaseTrack> implements Parcelable
{
    protected String id;
    protected String title;
    protected String description;
    protected String imageUrl;
    /**
     * Not derived from the tracks list, so the stated count and the number of loaded tracks can
     * differ.
     */
    protected int trackCount;
    private final List<T> tracks = new ArrayList<>();

    BasePlaylist(String id, String title, String description, String imageUrl, int trackCount)
    {
        this.id = id;
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.trackCount = trackCount;
    }

    /**
     * Reads the fields in writeToParcel's order; subclasses read their own fields after these.
     */
    BasePlaylist(Parcel in)
    {
        id = in.readString();
        title = in.readString();
        description = in.readString();
        imageUrl = in.readString();
        trackCount = in.readInt();
        in.readTypedList(tracks, getTrackCreator());
    }

    /**
     * Called from the Parcel constructor before any subclass field is set, so it must not depend
     * on instance state.
     */
    abstract Creator<T> getTrackCreator();

    public String getId()
    {
        return id;
    }

    public String getPlaylistId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public String getCoverUrl()
    {
        return imageUrl;
    }

    public boolean hasCover()
    {
        // Goes through getCoverUrl, so a subclass that overrides it changes this answer too.
        String coverUrl = getCoverUrl();
        return coverUrl != null && !coverUrl.isEmpty();
    }

    public int getTrackCount()
    {
        return trackCount;
    }

    public String getTracksCountText()
    {
        // Formats the stored count, e.g. 12 gives "12", not the number of loaded tracks.
        return String.valueOf(getTrackCount());
    }

    /**
     * The loaded tracks; the list is filled in place by the loaders.
     */
    public List<T> getTracks()
    {
        return tracks;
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
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(imageUrl);
        dest.writeInt(trackCount);
        dest.writeTypedList(tracks);
    }
}
