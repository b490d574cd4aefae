package com.solritra.murglar.common.library;

import android.os.Parcel;

/**
 * Плейлист с SC
 */
public class PlaylistSC extends BasePlaylist<TrackSC> {
    public static final Creator<PlaylistSC> CREATOR = new Creator<PlaylistSC>() {
        @Override
        public PlaylistSC createFromParcel(Parcel in) {
            return new PlaylistSC(in);
        }

        @Override
        public PlaylistSC[] newArray(int size) {
            return new PlaylistSC[size];
        }
    };

    private String permalink;

    /**
     * Reads base data, then permalink, the same order writeToParcel uses.
     */
    private PlaylistSC(Parcel in) {
        super(in);

        permalink = in.readString();
    }

    /**
     * plId becomes the base id. coverUrl is the base cover, while permalink keeps the playlist's
     * page address.
     */
    PlaylistSC(String playlistName, String description, String coverUrl, int tracksCount, String plId,
               String permalink) {
        super(plId, playlistName, description, coverUrl, tracksCount);

        this.permalink = permalink;
    }

    @Override
    Creator<TrackSC> getTrackCreator() {
        return TrackSC.CREATOR;
    }

    public String getPermalink() {
        return permalink;
    }

    /**
     * Sets the inherited description field. It is not a field of this class.
     */
    void setDescription(String description) {
        this.description = description;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(permalink);
    }
}
