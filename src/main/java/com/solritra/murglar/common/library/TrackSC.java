/*
 * Describes a track from the SoundCloud service, carrying its id, its public and downloadable
 * flags, and a permalink. The stream URL is never cached: both the callback form and the blocking
 * form of getDownloadUrl pass the stored downloadUrl and the isDownloadable flag to SoundCloudApi
 * on each call. The big cover URL is derived by rewriting the small one. Metadata for the media
 * session carries only cover URIs, not a bitmap.
 */
package com.solritra.murglar.common.library;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaMetadataCompat;

import java.util.concurrent.ExecutionException;

import com.annimon.stream.function.BiConsumer;

public class TrackSC extends BaseTrack {
    /**
     * Android rebuilds a track from a Parcel through this creator, which hands the Parcel to the
     * private constructor.
     */
    public static final Parcelable.Creator<TrackSC> CREATOR = new Parcelable.Creator<TrackSC>() {
        @Override
        public TrackSC createFromParcel(final Parcel parcel) {
            return new TrackSC(parcel);
        }

        @Override
        public TrackSC[] newArray(final int size) {
            return new TrackSC[size];
        }
    };
    private static final long serialVersionUID = 1L;

    private String trackId;
    private boolean isDownloadable;
    private boolean isPublic;
    private String permalink;

    TrackSC(String title, String artistName, long durationMs, String smallCoverUrl, String downloadUrl, String trackId, boolean downloadable, boolean isPublic, String permalink) {
        super(title, artistName, durationMs, smallCoverUrl, downloadUrl);
        this.trackId = trackId;
        this.isDownloadable = downloadable;
        this.isPublic = isPublic;
        this.permalink = permalink;
    }

    private TrackSC(Parcel parcel) {
        super(parcel);
        trackId = parcel.readString();
        // Each boolean travels as a single byte, and any nonzero byte reads as true. This matches
        // the 1 or 0 written in writeToParcel.
        isDownloadable = parcel.readByte() != 0;
        isPublic = (parcel.readByte() != 0);
        permalink = parcel.readString();
    }

    /**
     * When hasCover is false, the small URL is returned unchanged. Otherwise a URL ending in
     * "-large.jpg" becomes one ending in "-t500x500.jpg".
     */
    @Override
    public String getBigCoverUrl() {
        // the large artwork URL is turned into its 500x500 variant
        return hasCover()
                ? getSmallCoverUrl().replace("large", "t500x500")
                : getSmallCoverUrl();
    }

    @Override
    public void getDownloadUrl(Context context, BiConsumer<Exception, String> callback) {
        // Every call resolves the URL anew and delivers the result only through the callback. The
        // downloadUrl field is not overwritten.
        SoundCloudApi.resolveTrackUrl(context, callback, downloadUrl, isDownloadable);
    }

    @Override
    public MediaMetadataCompat toMediaMetadataCompat(boolean includeCover) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, getMediaId())
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getArtistName())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, getDurationMs())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, getTitle());
        if (includeCover) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, getBigCoverUrl())
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, getBigCoverUrl());
        }
        return builder.build();
    }

    @Override
    public String getDownloadUrl(Context context) throws ExecutionException {
        // Any failure from resolveUrl, checked or unchecked, reaches the caller wrapped in an
        // ExecutionException.
        try {
            return SoundCloudApi.resolveUrl(context, downloadUrl, isDownloadable);
        } catch (Exception e) {
            throw new ExecutionException(e);
        }
    }

    @Override
    public String getMediaId() {
        return trackId;
    }

    public String getPermalink() {
        return permalink;
    }

    public String getTrackId() {
        return trackId;
    }

    public boolean isDownloadable() {
        return isDownloadable;
    }

    public boolean isPublic() {
        return isPublic;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Any field added here needs a matching read at the same position in the Parcel
        // constructor.
        super.writeToParcel(parcel, flags);
        parcel.writeString(trackId);
        parcel.writeByte((byte) (isDownloadable ? 1 : 0));
        parcel.writeByte((byte) (isPublic ? 1 : 0));
        parcel.writeString(permalink);
    }
}
