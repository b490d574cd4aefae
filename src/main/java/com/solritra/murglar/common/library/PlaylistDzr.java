/*
 * Deezer playlist of TrackDzr items that keeps a creator id, under the name artistId, and a cover
 * URL beside the shared playlist base. Both are written to the Parcel after the base fields and
 * read back in the same order.
 */
package com.solritra.murglar.common.library;

import android.os.Parcel;

/**
 * Плейлист с deezer.
 */
public class PlaylistDzr extends BasePlaylist<TrackDzr>
{
    public static final Creator<PlaylistDzr> CREATOR = new Creator<PlaylistDzr>()
    {
        @Override
        public PlaylistDzr createFromParcel(Parcel in)
        {
            return new PlaylistDzr(in);
        }

        @Override
        public PlaylistDzr[] newArray(int size)
        {
            return new PlaylistDzr[size];
        }
    };

    private String artistId;
    private String coverUrl;

    private PlaylistDzr(Parcel in)
    {
        super(in);

        artistId = in.readString();
        coverUrl = in.readString();
    }

    /**
     * The creator parameter is kept as artistId. The third base argument is always an empty
     * string, and targetCoverUrl, not coverUrl, goes to the base.
     */
    PlaylistDzr(String playlistId, String playlistName, String creator, String targetCoverUrl, String coverUrl,
                int trackCount)
    {
        super(playlistId, playlistName, "", targetCoverUrl, trackCount);

        this.artistId = creator;
        this.coverUrl = coverUrl;
    }

    @Override
    Creator<TrackDzr> getTrackCreator()
    {
        return TrackDzr.CREATOR;
    }

    /**
     * Writes artistId and then coverUrl, the order in which the parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);

        dest.writeString(artistId);
        dest.writeString(coverUrl);
    }
}
