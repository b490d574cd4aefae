/*
 * VK playlist of TrackVk items that adds an owner id and an access hash to the shared playlist
 * base. Both are exposed through getters and carried through the Parcel after the base fields.
 */
package com.solritra.murglar.common.library;

import android.os.Parcel;

/**
 * Плейлист с VK.
 */
public class PlaylistVk extends BasePlaylist<TrackVk> {
    /**
     * Android finds this public static field by name to rebuild PlaylistVk objects from a Parcel.
     */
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

    private String ownerId;
    private String accessHash;

    /**
     * Reads base data, then ownerId and accessHash, the same order writeToParcel uses.
     */
    private PlaylistVk(Parcel in) {
        super(in);

        ownerId = in.readString();
        accessHash = in.readString();
    }

    /**
     * plId is the last parameter but becomes the base id.
     */
    PlaylistVk(String playlistName, String description, String targetCoverUrl, int tracksCount, String ownerId,
               String accessHash, String plId) {
        // Apart from the id, the parameters keep their order when passed to the base: name,
        // description, cover URL and then track count.
        super(plId, playlistName, description, targetCoverUrl, tracksCount);

        this.ownerId = ownerId;
        this.accessHash = accessHash;
    }

    @Override
    Creator<TrackVk> getTrackCreator() {
        return TrackVk.CREATOR;
    }

    public String getAccessHash() {
        return accessHash;
    }

    public String getOwnerId() {
        return ownerId;
    }

    /**
     * Any field added here must also be read, at the same position, in the parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(ownerId);
        dest.writeString(accessHash);
    }
}
