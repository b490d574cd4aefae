/*
 * Deezer track that adds ids, album data, gain, lyrics and a second, FLAC download URL to the base
 * track. Lyrics are fetched through DeezerApi, either blocking or with a callback, and cached in
 * the lyrics field, which also travels in the Parcel. Size and bitrate exist for two files, but
 * the base keeps a single pair. getFlacFileSizeAndBitrate and getFileSizeAndBitrate swap the
 * active pair with otherFileSize and otherBitrate, so each file's values are loaded once and then
 * reused. The media id, and so equality, is the track id.
 */
package com.solritra.murglar.common.library;

import android.content.Context;
import android.os.Parcel;
import android.support.v4.media.MediaMetadataCompat;

import org.apache.commons.lang3.StringUtils;

import java.util.concurrent.ExecutionException;

import com.annimon.stream.function.BiConsumer;

/**
 * Трек с Deezer.
 */
public class TrackDzr extends BaseTrack
{
    public static final Creator<TrackDzr> CREATOR = new Creator<TrackDzr>()
    {
        @Override
        public TrackDzr createFromParcel(Parcel in)
        {
            return new TrackDzr(in);
        }

        @Override
        public TrackDzr[] newArray(int size)
        {
            return new TrackDzr[size];
        }
    };

    private final static long serialVersionUID = 1L;

    private boolean hasLyrics;
    private String lyrics;
    private String trackId;
    private String artistId;
    private String albumId;
    private String albumName;
    private String albumYear;
    private int indexInAlbum;
    private String gain;
    private String flacDownloadUrl;
    private String bigCoverUrl;
    /**
     * Whether fileSize and bitrate hold the FLAC file's values; the other file's (regular or FLAC)
     * wait in otherFileSize and otherBitrate.
     */
    private boolean flacSizeLoaded;
    /**
     * Neither the spare values nor the flag are written to the Parcel, so a rebuilt track starts
     * with both files unloaded.
     */
    private Long otherFileSize;
    private Integer otherBitrate;

    /**
     * Matches writeToParcel: base fields, trackId, flacDownloadUrl, artistId, albumId, albumName,
     * albumYear, indexInAlbum, hasLyrics as a byte (nonzero means true), lyrics, gain, bigCoverUrl. Both sides
     * must change together.
     */
    private TrackDzr(Parcel in)
    {
        super(in);

        trackId = in.readString();
        flacDownloadUrl = in.readString();
        artistId = in.readString();
        albumId = in.readString();
        albumName = in.readString();
        albumYear = in.readString();
        indexInAlbum = in.readInt();
        hasLyrics = in.readByte() != 0;
        lyrics = in.readString();
        gain = in.readString();
        bigCoverUrl = in.readString();
    }

    /**
     * downloadLink becomes the base download URL and coverUrl the base small cover; fileSize and
     * bitrate start as null.
     */
    TrackDzr(String title, String artistName, long durationMs, String coverUrl, String bigCoverUrl, String trackId,
             String artistId, String albumId, String albumName, String albumYear, int indexInAlbum,
             boolean hasLyrics, String gain, String downloadLink, String flacDownloadUrl)
    {
        super(title, artistName, durationMs, coverUrl, downloadLink);

        this.bigCoverUrl = bigCoverUrl;
        this.trackId = trackId;
        this.artistId = artistId;
        this.albumId = albumId;
        this.albumName = albumName;
        this.albumYear = albumYear;
        this.indexInAlbum = indexInAlbum;
        this.hasLyrics = hasLyrics;
        this.gain = gain;
        this.flacDownloadUrl = flacDownloadUrl;
    }

    /**
     * Получение текста песни.
     *
     * @param context {@link Context}.
     * @return Текст песни.
     * @throws ExecutionException   Ошибка получения текста.
     * @throws InterruptedException Прерывание потока.
     */
    String getLyrics(Context context) throws ExecutionException, InterruptedException
    {
        // Only null starts a fetch, so an empty text already stored is returned as it is. A
        // NullPointerException from the blocking fetch is rethrown wrapped in an
        // ExecutionException.
        if (lyrics == null)
        {
            try
            {
                lyrics = DeezerApi.fetchLyricsBlocking(context, trackId);
            }
            catch (NullPointerException e)
            {
                throw new ExecutionException(e);
            }
        }

        return lyrics;
    }

    @Override
    public void getLyrics(Context context, BiConsumer<Exception, String> callback)
    {
        // A track flagged as having no lyrics answers with an empty string and makes no request.
        if (!hasLyrics())
        {
            callback.accept(null, "");
            return;
        }

        // Unlike the blocking form, an empty cached text is fetched again here.
        if (lyrics != null && !lyrics.isEmpty())
        {
            callback.accept(null, lyrics);
            return;
        }

        // The text is cached only on success, but the callback gets the exception and the result
        // either way.
        DeezerApi.fetchLyrics(context, (exception, s) ->
        {
            if (exception == null)
            {
                lyrics = s;
            }
            callback.accept(exception, s);
        }, trackId);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);

        dest.writeString(trackId);
        dest.writeString(flacDownloadUrl);
        dest.writeString(artistId);
        dest.writeString(albumId);
        dest.writeString(albumName);
        dest.writeString(albumYear);
        dest.writeInt(indexInAlbum);
        dest.writeByte((byte) (hasLyrics ? 1 : 0));
        // Lyrics are parcelled, so a fetched text survives a round trip; sizes and bitrates are
        // not.
        dest.writeString(lyrics);
        dest.writeString(gain);
        dest.writeString(bigCoverUrl);
    }

    @Override
    public String getBigCoverUrl()
    {
        // Leaves the choice between the small cover URL and bigCoverUrl to AppUtils.pickUrl. The
        // metadata cover URIs use this value.
        return AppUtils.pickUrl(coverUrl, bigCoverUrl);
    }

    @Override
    public String getMediaId()
    {
        return trackId;
    }

    /**
     * True only for a non-empty FLAC URL that differs from the regular one. If both URLs are the
     * same, the track counts as having no separate FLAC file.
     */
    public boolean hasFlac()
    {
        return !StringUtils.isEmpty(flacDownloadUrl)
                && !flacDownloadUrl.equals(downloadUrl);
    }

    public boolean hasGain()
    {
        return gain != null && !gain.isEmpty();
    }

    @Override
    public boolean hasLyrics()
    {
        return hasLyrics;
    }

    public String getTrackId()
    {
        return trackId;
    }

    public String getFlacDownloadUrl()
    {
        return flacDownloadUrl;
    }

    void setFlacDownloadUrl(String flacDownloadUrl)
    {
        this.flacDownloadUrl = flacDownloadUrl;
    }

    public String getArtistId()
    {
        return artistId;
    }

    public String getAlbumId()
    {
        return albumId;
    }

    public String getAlbumName()
    {
        return albumName;
    }

    public String getAlbumYear()
    {
        return albumYear;
    }

    public String getGain()
    {
        return gain;
    }

    public int getIndexInAlbum()
    {
        return indexInAlbum;
    }

    @Override
    public MediaMetadataCompat toMediaMetadataCompat(boolean setCoverUri)
    {
        // The album name goes in under METADATA_KEY_ALBUM, and the media id is the track id.
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, getMediaId())
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getArtistName())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, getAlbumName())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, getDurationMs())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, getTitle());

        // The album art URI and the display icon URI both get the same big cover URL.
        if (setCoverUri)
        {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, getBigCoverUrl())
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, getBigCoverUrl());
        }

        return builder.build();
    }

    /**
     * Получение размера FLAC-файла и битрейта.
     *
     * @param context  {@link android.content.Context}.
     * @param callback Колбэк получения размера файла и битрейта.
     */
    public void getFlacFileSizeAndBitrate(Context context, BiConsumer<Exception, BaseTrack> callback)
    {
        // Shares fileSize and bitrate with getFileSizeAndBitrate. The regular file's values are
        // swapped out first, so only values loaded from the FLAC file are returned here as they are.
        if (!flacSizeLoaded)
        {
            // Trace from a fresh track after a regular load: fileSize is 5,000,000, the spare
            // values are null and the flag is false. The swap moves 5,000,000 into otherFileSize,
            // leaves fileSize null and sets the flag, so the FLAC size is loaded next.
            swapFileSizeAndBitrate();
        }
        // Checked directly rather than through hasBitrateAndFileSize. In the FLAC state, this pair
        // belongs to the FLAC file.
        if (bitrate != null && fileSize != null)
        {
            callback.accept(null, this);
        }
        else
        {
            loadFlacFileSizeAndBitrate(context, callback);
        }
    }

    private void loadFlacFileSizeAndBitrate(Context context, BiConsumer<Exception, BaseTrack> callback)
    {
        // Loads straight from flacDownloadUrl, without going through getDownloadUrl, and stores
        // the result in the active pair, which the flag marks as FLAC.
        AppUtils.loadFileSize(context, flacDownloadUrl, (exception, fileSize) ->
        {
            if (exception == null)
            {
                setFileSizeAndBitrate(fileSize);
                callback.accept(null, this);
            }
            else
            {
                callback.accept(exception, null);
            }
        });
    }

    @Override
    public void getFileSizeAndBitrate(Context context, BiConsumer<Exception, BaseTrack> callback)
    {
        // The regular file's values are swapped back in before the cache is read.
        if (flacSizeLoaded)
        {
            // Continuing the trace: the flag is true, fileSize holds the FLAC size and
            // otherFileSize holds 5,000,000. The swap restores 5,000,000 and clears the flag, and
            // the base then answers from the cache.
            swapFileSizeAndBitrate();
        }
        super.getFileSizeAndBitrate(context, callback);
    }

    /**
     * Swaps the cached size and bitrate with those of the other file, regular or FLAC.
     */
    private void swapFileSizeAndBitrate()
    {
        // A full exchange rather than a copy, so neither file's values are lost while the other
        // file's pair is active.
        Long size = fileSize;
        Integer rate = bitrate;
        fileSize = otherFileSize;
        bitrate = otherBitrate;
        otherFileSize = size;
        otherBitrate = rate;
        // The public getFileSize and getBitrate read the active pair, so they show the values of
        // whichever file was requested last.
        flacSizeLoaded = !flacSizeLoaded;
    }
}
