package com.solritra.murglar.common.library;

import android.os.Parcel;

/**
 * Плейлист с VK.
 */
public class PlaylistVk extends BasePlaylist<TrackVk> {
    public static final Creator<PlaylistVk> CREATOR = new Creator<PlaylistVk>() {
        @Override
        public PlaylistVk createFromParcel(Parcel in) {
            return new PlaylistVk(in);
        }

        @Override
        public PlaylistVk[] newArray(int size) {
            return new PlaylistVk[size];
        }
    };

    private String artistId;
    private String coverUrl;

    /**
     * Reads base data, then artistId and coverUrl, the same order writeToParcel uses.
     */
    private PlaylistVk(Parcel in) {
        super(in);

        artistId = in.readString();
        coverUrl = in.readString();
    }

    /**
     * plId is the last parameter but becomes the base id. ownerId is stored as artistId.
     */
    PlaylistVk(String playlistName, String genre, String targetCoverUrl, int tracksCount, String ownerId,
               String coverUrl, String plId) {
        super(plId, playlistName, genre, targetCoverUrl, tracksCount);

        this.artistId = ownerId;
        this.coverUrl = coverUrl;
    }

    @Override
    Creator<TrackVk> getTrackCreator() {
        return TrackVk.CREATOR;
    }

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
    }
}
