/*
 * Abstract track holding a title, an artist, a duration, cover and download URLs, and a file size
 * and bitrate that are loaded later. Subclasses supply the media id, which alone decides equals
 * and hashCode, and the MediaMetadataCompat conversion. Size and bitrate are fetched through the
 * callback form of getDownloadUrl, then AppUtils.loadFileSize, and then cached in the fields, so
 * later calls answer at once. Lyrics and the download URL have simple defaults here that
 * subclasses may override, and the Parcel form carries only the five constructor fields.
 */
package com.solritra.murglar.common.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaMetadataCompat;

import java.io.Serializable;
import java.util.concurrent.ExecutionException;

import com.annimon.stream.function.BiConsumer;
import com.bumptech.glide.Glide;

/**
 * Класс трека, использующийся для отображения, плеера, закачки.
 */
public abstract class BaseTrack implements Parcelable, Serializable
{
    private final static long serialVersionUID = 1L;

    protected String title;
    protected String artistName;
    protected long durationMs;
    protected String coverUrl;
    protected String downloadUrl;

    // размер файла и битрейт загружаются по запросу
    protected Long fileSize;
    protected Integer bitrate;

    BaseTrack(String title, String artistName, long durationMs, String coverUrl, String downloadUrl)
    {
        this.title = title;
        this.artistName = artistName;
        this.durationMs = durationMs;
        this.coverUrl = coverUrl;
        this.downloadUrl = downloadUrl;
    }

    /**
     * Reads in the order writeToParcel writes; subclasses call this first and then read their own
     * fields.
     */
    BaseTrack(Parcel in)
    {
        title = in.readString();
        artistName = in.readString();
        durationMs = in.readLong();
        coverUrl = in.readString();
        downloadUrl = in.readString();
    }

    public abstract MediaMetadataCompat toMediaMetadataCompat(boolean setCoverUri);

    /**
     * Answers synchronously with this track when both values are cached, and otherwise loads them
     * asynchronously. On failure the callback gets the exception and a null track.
     */
    public void getFileSizeAndBitrate(Context context, BiConsumer<Exception, BaseTrack> callback)
    {
        if (hasBitrateAndFileSize())
        {
            callback.accept(null, this);
        }
        else
        {
            loadFileSizeAndBitrate(context, callback);
        }
    }

    /**
     * Blocking form. The base only returns the stored URL, but the declared exceptions let
     * overrides wait on a load.
     */
    public String getDownloadUrl(Context context) throws ExecutionException, InterruptedException
    {
        return downloadUrl;
    }

    public void getDownloadUrl(Context context, BiConsumer<Exception, String> callback)
    {
        callback.accept(null, downloadUrl);
    }

    /**
     * By default the callback gets an empty string and no error.
     */
    public void getLyrics(Context context, BiConsumer<Exception, String> callback)
    {
        callback.accept(null, "");
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(title);
        dest.writeString(artistName);
        dest.writeLong(durationMs);
        dest.writeString(coverUrl);
        dest.writeString(downloadUrl);
    }

    public boolean hasLyrics()
    {
        return false;
    }

    public boolean hasCover()
    {
        return coverUrl != null && !coverUrl.isEmpty();
    }

    public boolean hasBitrateAndFileSize()
    {
        return bitrate != null && fileSize != null;
    }

    public String getSmallCoverUrl()
    {
        return coverUrl;
    }

    public String getBigCoverUrl()
    {
        return getSmallCoverUrl();
    }

    public String getTitle()
    {
        return title;
    }

    public String getArtistName()
    {
        return artistName;
    }

    public long getDurationMs()
    {
        return durationMs;
    }

    public Long getFileSize()
    {
        return fileSize;
    }

    public Integer getBitrate()
    {
        return bitrate;
    }

    public String getDownloadUrl()
    {
        return downloadUrl;
    }

    /**
     * Получение медиа-Id на момент реализации класса.
     *
     * @return Медиа-Id.
     */
    public abstract String getMediaId();

    /**
     * Получение тэга на момент реализации класса.
     *
     * @return Тэг.
     */
    public String getTag()
    {
        // For example, artist "A" and title "B" give "A - B".
        return String.format("%s - %s", getArtistName(), getTitle());
    }

    /**
     * Two tracks are equal only if they have the same concrete class and a non-null media id that
     * matches the other's; title and the other fields are ignored.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        BaseTrack that = (BaseTrack) o;

        String thisId = getMediaId();
        String thatId = that.getMediaId();

        return thisId != null && thisId.equals(thatId);
    }

    @Override
    public int hashCode()
    {
        return getMediaId().hashCode();
    }

    <T extends BaseTrack> T setDownloadUrl(String downloadUrl)
    {
        // The unchecked cast returns this as the caller's subtype, so calls can be chained.
        this.downloadUrl = downloadUrl;
        return (T) this;
    }

    void setFileSizeAndBitrate(long fileSize)
    {
        this.fileSize = fileSize;
        // Bitrate is bytes per millisecond times 8, which is kilobits per second: 9,600,000 bytes
        // over 240,000 ms gives 40 * 8 = 320. The division truncates before the multiplication,
        // and durationMs must be non-zero or the long division throws.
        bitrate = (int) ((fileSize / durationMs) * 8L);
    }

    /**
     * Blocks the calling thread until Glide delivers the big cover as a Bitmap; load errors
     * surface as ExecutionException.
     */
    Bitmap getBigCover(Context context) throws ExecutionException, InterruptedException
    {
        return Glide
                .with(context)
                .asBitmap()
                .load(getBigCoverUrl())
                .submit()
                .get();
    }

    /**
     * Uses the callback form of getDownloadUrl, so a subclass override can resolve the URL first.
     * The size is then requested for that URL and, on success, cached before the callback runs.
     */
    private void loadFileSizeAndBitrate(Context context, BiConsumer<Exception, BaseTrack> callback)
    {
        getDownloadUrl(context, (exception, downloadUrl) ->
        {
            if (exception == null)
            {
                AppUtils.loadFileSize(context, downloadUrl, (ex, fileSize) ->
                {
                    if (ex == null)
                    {
                        setFileSizeAndBitrate(fileSize);
                        callback.accept(null, this);
                    }
                    else
                    {
                        callback.accept(ex, null);
                    }
                });
            }
            else
            {
                callback.accept(exception, null);
            }
        });
    }
}
