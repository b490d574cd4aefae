/*
 * Queues downloads of tracks and playlists on one background thread and keeps the download
 * settings in the default shared preferences. Each enqueue call copies its tracks, may reverse
 * them, and submits one save task per track. A playlist with no tracks yet has them loaded from
 * its service first, and may get an m3u task ahead of them. Each save task builds a path from the
 * source's pattern and downloads into a ".part" file while updating the shared progress
 * notification. It then tags mp3 files and renames the file into place; errors get their own
 * notifications, and the progress notification ends once the queue drains.
 */
package com.solritra.murglar.common.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.annimon.stream.function.BiConsumer;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;
import com.solritra.murglar.R;
import com.solritra.murglar.common.app.MurglarApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import mpegts2.DeviceInfo;

/**
 * Закачка треков и плейлистов в папку музыки и настройки закачки.
 * Files are downloaded one at a time on a background thread, with a progress notification on the
 * saver channel. The settings live in the default shared preferences under the keys of the
 * settings screen.
 */
public final class Saver
{
    private static final String TAG = "Saver";
    private static final String CHANNEL_ID = "com.solritra.murglar.SAVER_NOTIFICATION";
    /**
     * Shared by the progress and the finished notification, so each update replaces the one
     * before; error notifications take ids above it.
     */
    private static final int NOTIFICATION_ID = 0x5a7e;
    /**
     * A save path is a file name pattern; "/" in it makes folders under the music folder.
     */
    private static final String DEFAULT_SAVE_PATH = "%artist% - %title%";

    /**
     * One core and one maximum thread with an unbounded queue: tasks run one at a time in
     * submission order, and getQueue() holds only tasks not yet started, which save() relies on to
     * spot the last one.
     */
    private static final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    /**
     * Last id given to an error notification; showError pre-increments it, so the first error gets
     * NOTIFICATION_ID + 1 and each error stays as a notification of its own.
     */
    private static int errorNotificationId = NOTIFICATION_ID;

    /**
     * Largest side of the cover written into the tags.
     */
    public enum CoverSize
    {
        /**
         * NONE's size is never used for scaling, because getCover returns before scaling when NONE
         * is chosen.
         */
        NONE(R.string.saver_cover_none, 0),
        SIZE_300(R.string.saver_cover_300, 300),
        SIZE_600(R.string.saver_cover_600, 600),
        SIZE_1000(R.string.saver_cover_1000, 1000),
        /**
         * No bitmap side can exceed Integer.MAX_VALUE, so ORIGINAL compresses the cover unscaled.
         */
        ORIGINAL(R.string.saver_cover_original, Integer.MAX_VALUE);

        private final int titleId;
        private final int size;

        CoverSize(int titleId, int size)
        {
            this.titleId = titleId;
            this.size = size;
        }

        public String getTitle()
        {
            return DeviceInfo.getString(titleId);
        }
    }

    /**
     * format is what getCover passes to Bitmap.compress; mimeType is the type given with the cover
     * bytes in the ID3 tag.
     */
    public enum CoverFormat
    {
        JPEG("JPEG", Bitmap.CompressFormat.JPEG, "image/jpeg"),
        PNG("PNG", Bitmap.CompressFormat.PNG, "image/png");

        private final String title;
        private final Bitmap.CompressFormat format;
        private final String mimeType;

        CoverFormat(String title, Bitmap.CompressFormat format, String mimeType)
        {
            this.title = title;
            this.format = format;
            this.mimeType = mimeType;
        }

        public String getTitle()
        {
            return title;
        }
    }

    private Saver()
    {
    }

    /**
     * The null mp3 choice leaves the flac decision to the flac_by_default setting.
     */
    public static void enqueueTracks(List<? extends BaseTrack> tracks)
    {
        enqueue(tracks, getMusicFolder(), null);
    }

    /**
     * @param mp3 TRUE saves the mp3 file, FALSE the flac file where the track has one.
     */
    public static void enqueueTracksWithPreference(List<TrackDzr> tracks, Boolean mp3)
    {
        enqueue(tracks, getMusicFolder(), mp3);
    }

    public static void enqueuePlaylist(BasePlaylist<?> playlist)
    {
        enqueuePlaylist(playlist, false);
    }

    /**
     * The tracks and the m3u list go under a subfolder named by the cleaned playlist title.
     */
    public static void enqueuePlaylistToOwnFolder(BasePlaylist<?> playlist)
    {
        enqueuePlaylist(playlist, true);
    }

    /**
     * Each playlist is handled on its own: one whose tracks must be loaded is queued when its load
     * finishes, so queue order between playlists follows load completion.
     */
    public static void enqueuePlaylists(List<? extends BasePlaylist<?>> playlists)
    {
        for (BasePlaylist<?> playlist : playlists)
        {
            enqueuePlaylist(playlist, false);
        }
    }

    public static void enqueuePlaylistsToOwnFolder(List<? extends BasePlaylist<?>> playlists)
    {
        for (BasePlaylist<?> playlist : playlists)
        {
            enqueuePlaylist(playlist, true);
        }
    }

    /**
     * Writes title, artist, album, cover and (where set) the track id as an ID3v2 tag. A file
     * that already carries an ID3v2 tag keeps it unless tags are forced. Errors are only logged,
     * so the file stays as it was.
     */
    public static void writeTags(Context context, File file, BaseTrack track)
    {
        try
        {
            // Parsing reads the frames and existing tags; a file that is not a readable mp3 throws
            // here and is only logged.
            Mp3File mp3File = new Mp3File(file);
            if (mp3File.hasId3v2Tag() && !isForceWriteTags())
            {
                return;
            }

            // A fresh tag replaces the whole old one when tags are forced, so frames other than
            // those set below are not kept.
            ID3v2 tag = new ID3v24Tag();
            tag.setTitle(track.getTitle());
            tag.setArtist(track.getArtistName());
            String album = getAlbumName(track);
            if (!album.isEmpty())
            {
                tag.setAlbum(album);
            }
            // null when covers are off, the track has none or loading failed; then no picture
            // frame is written.
            byte[] cover = getCover(context, track);
            if (cover != null)
            {
                tag.setAlbumImage(cover, getCoverFormat().mimeType);
            }
            if (isWriteTrackIdsToTags())
            {
                // The service's media id goes into the comment frame.
                tag.setComment(track.getMediaId());
            }
            // Dropping ID3v1 leaves the v2 tag as the file's only tag.
            mp3File.removeId3v1Tag();
            mp3File.setId3v2Tag(tag);

            // mp3agic cannot save over the file it reads, so the tagged copy replaces it.
            File tagged = new File(file.getPath() + ".tagged");
            mp3File.save(tagged.getPath());
            // When the delete or the rename fails, the tagged copy is removed and the IOException
            // falls to the catch below.
            if (!file.delete() || !tagged.renameTo(file))
            {
                tagged.delete();
                throw new IOException("Cannot replace " + file);
            }
        }
        catch (Exception e)
        {
            Log.w(TAG, "Tags not written to " + file, e);
        }
    }

    /**
     * The music folder, URL-encoded.
     */
    public static String getMusicDirectory()
    {
        // The stored value is URL-encoded, so the default is encoded the same way and
        // getMusicFolder decodes it; e.g. "/sdcard/My Music" is stored as "%2Fsdcard%2FMy+Music".
        String defaultPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
        return prefs().getString("music_directory", encode(defaultPath));
    }

    /**
     * @param path a plain folder path; it is stored URL-encoded.
     */
    public static void setMusicDirectory(String path)
    {
        prefs().edit().putString("music_directory", encode(path)).apply();
    }

    public static boolean isFlacEnabledByDefault()
    {
        // Read by isFlac only when no explicit mp3 choice was passed.
        return prefs().getBoolean("flac_by_default", false);
    }

    public static boolean isUseOldDirectoryPicker()
    {
        return prefs().getBoolean("use_old_directory_picker", false);
    }

    public static void setUseOldDirectoryPicker(boolean value)
    {
        putBoolean("use_old_directory_picker", value);
    }

    public static boolean isOverwriteExisting()
    {
        // Read by save(): when off, a track whose target file exists is skipped but still counts
        // as saved.
        return prefs().getBoolean("overwrite_existing", false);
    }

    public static void setOverwriteExisting(boolean value)
    {
        putBoolean("overwrite_existing", value);
    }

    public static boolean isDownloadFromEnd()
    {
        // Read by enqueue at submission: the batch is reversed before numbering, so number 1 is
        // the list's last track.
        return prefs().getBoolean("download_from_end", false);
    }

    public static void setDownloadFromEnd(boolean value)
    {
        putBoolean("download_from_end", value);
    }

    public static boolean isForceWriteTags()
    {
        // When off, writeTags leaves files that already carry an ID3v2 tag untouched.
        return prefs().getBoolean("force_write_tags", false);
    }

    public static void setForceWriteTags(boolean value)
    {
        putBoolean("force_write_tags", value);
    }

    public static CoverSize getCoverSize()
    {
        // The stored name must match a constant name, since valueOf throws
        // IllegalArgumentException otherwise; renaming a constant makes stored values unreadable.
        return CoverSize.valueOf(prefs().getString("cover_size", CoverSize.SIZE_600.name()));
    }

    public static void setCoverSize(CoverSize value)
    {
        putString("cover_size", value.name());
    }

    public static CoverFormat getCoverFormat()
    {
        return CoverFormat.valueOf(prefs().getString("cover_format", CoverFormat.JPEG.name()));
    }

    public static void setCoverFormat(CoverFormat value)
    {
        putString("cover_format", value.name());
    }

    public static boolean isSaveM3uPlaylists()
    {
        // When on, savePlaylist queues an m3u file ahead of the playlist's tracks.
        return prefs().getBoolean("save_m3u_playlists", false);
    }

    public static void setSaveM3uPlaylists(boolean value)
    {
        putBoolean("save_m3u_playlists", value);
    }

    public static String getSavePathVk()
    {
        return getSavePath("save_path_vk");
    }

    public static void setSavePathVk(String value)
    {
        setSavePath("save_path_vk", value);
    }

    public static boolean isSaveCoversVk()
    {
        // Defaults to true, unlike the other switches; getCover checks it for VK tracks only.
        return prefs().getBoolean("save_covers_vk", true);
    }

    public static void setSaveCoversVk(boolean value)
    {
        putBoolean("save_covers_vk", value);
    }

    public static String getSavePathYandex()
    {
        return getSavePath("save_path_ynd");
    }

    public static void setSavePathYandex(String value)
    {
        setSavePath("save_path_ynd", value);
    }

    public static boolean isTreePathYandex()
    {
        // Only Yandex and Deezer have tree settings; getTrackPath reads them to put artist and
        // album folders in front of the path.
        return prefs().getBoolean("tree_path_ynd", false);
    }

    public static void setTreePathYandex(boolean value)
    {
        putBoolean("tree_path_ynd", value);
    }

    public static String getSavePathSoundCloud()
    {
        return getSavePath("save_path_sc");
    }

    public static void setSavePathSoundCloud(String value)
    {
        setSavePath("save_path_sc", value);
    }

    public static String getSavePathDeezer()
    {
        return getSavePath("save_path_dzr");
    }

    public static void setSavePathDeezer(String value)
    {
        setSavePath("save_path_dzr", value);
    }

    public static boolean isTreePathDeezer()
    {
        return prefs().getBoolean("tree_path_dzr", false);
    }

    public static void setTreePathDeezer(boolean value)
    {
        putBoolean("tree_path_dzr", value);
    }

    public static boolean isWriteTrackIdsToTags()
    {
        return prefs().getBoolean("write_track_ids_to_tags", false);
    }

    public static void setWriteTrackIdsToTags(boolean value)
    {
        putBoolean("write_track_ids_to_tags", value);
    }

    private static SharedPreferences prefs()
    {
        // Settings are read at the moment they are used, so tasks still waiting in the queue see
        // later changes.
        return PreferenceManager.getDefaultSharedPreferences(MurglarApplication.getContext());
    }

    private static void putBoolean(String key, boolean value)
    {
        // apply() writes to disk in the background, while reads through prefs() see the new value
        // at once.
        prefs().edit().putBoolean(key, value).apply();
    }

    private static void putString(String key, String value)
    {
        prefs().edit().putString(key, value).apply();
    }

    private static String getSavePath(String key)
    {
        return prefs().getString(key, DEFAULT_SAVE_PATH);
    }

    /**
     * An empty path goes back to the default one.
     */
    private static void setSavePath(String key, String value)
    {
        // Non-blank input is stored trimmed, e.g. " %title% " becomes "%title%"; removing the key
        // lets getSavePath return DEFAULT_SAVE_PATH.
        if (value == null || value.trim().isEmpty())
        {
            prefs().edit().remove(key).apply();
        }
        else
        {
            putString(key, value.trim());
        }
    }

    private static String encode(String path)
    {
        try
        {
            // UTF-8 is a charset every Java platform supports, so this catch is not expected to
            // run.
            return URLEncoder.encode(path, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static File getMusicFolder()
    {
        try
        {
            // Reverses the encoding done by getMusicDirectory's default and setMusicDirectory,
            // giving a plain path.
            return new File(URLDecoder.decode(getMusicDirectory(), "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static void enqueuePlaylist(BasePlaylist<?> playlist, boolean ownFolder)
    {
        // The folder is fixed now, from the music directory at call time, even when the tracks
        // load later.
        File folder = ownFolder ? new File(getMusicFolder(), clean(playlist.getTitle())) : getMusicFolder();
        // Tracks already present are saved at once; otherwise the playlist is loaded and saved
        // from the callback, which may run later.
        if (!playlist.getTracks().isEmpty())
        {
            savePlaylist(playlist, folder);
            return;
        }
        Context context = MurglarApplication.getContext();
        loadTracks(context, playlist, (e, loaded) ->
        {
            if (e == null)
            {
                savePlaylist(loaded, folder);
            }
            else
            {
                // A failed load saves nothing and shows one error named after the playlist.
                showError(context, playlist.getTitle(), e);
            }
        });
    }

    /**
     * Loads the playlist's tracks with the loader its service's track list uses.
     */
    private static void loadTracks(Context context, BasePlaylist<?> playlist, BiConsumer<Exception, BasePlaylist<?>> callback)
    {
        // Each service type has its own loader, and the callback gets either an exception or the
        // filled playlist; any other type is passed on unchanged with whatever tracks it holds.
        if (playlist instanceof PlaylistVk)
        {
            VkApi.loadPlaylistTracks(context, callback::accept, (PlaylistVk) playlist);
        }
        else if (playlist instanceof PlaylistSC)
        {
            LibrarySC.getPlaylistTracks(context, callback::accept, (PlaylistSC) playlist);
        }
        else if (playlist instanceof PlaylistYnd)
        {
            YandexMusicApi.fillPlaylist(context, callback::accept, (PlaylistYnd) playlist);
        }
        else if (playlist instanceof AlbumYnd)
        {
            YandexMusicApi.fillAlbum(context, callback::accept, (AlbumYnd) playlist);
        }
        else if (playlist instanceof PlaylistDzr)
        {
            DeezerApi.loadPlaylistTracks(context, callback::accept, (PlaylistDzr) playlist);
        }
        else if (playlist instanceof AlbumDzr)
        {
            DeezerApi.loadAlbumTracks(context, callback::accept, (AlbumDzr) playlist);
        }
        else
        {
            callback.accept(null, playlist);
        }
    }

    private static void savePlaylist(BasePlaylist<?> playlist, File folder)
    {
        // The list goes first, so the last task of the queue is a track and ends the notification.
        if (isSaveM3uPlaylists())
        {
            // The m3u task runs on the same single thread, so it finishes before any of this
            // playlist's tracks start.
            executor.execute(() -> writeM3u(playlist, folder));
        }
        enqueue(playlist.getTracks(), folder, null);
    }

    private static synchronized void enqueue(List<? extends BaseTrack> tracks, File folder, Boolean mp3)
    {
        // The copy keeps the caller's list unchanged when reversed and fixes the order the numbers
        // below follow.
        List<BaseTrack> queue = new ArrayList<>(tracks);
        if (isDownloadFromEnd())
        {
            Collections.reverse(queue);
        }
        // number is the 1-based position in the possibly reversed batch and total its size, both
        // passed to the progress text; an empty list submits nothing.
        for (int i = 0; i < queue.size(); i++)
        {
            BaseTrack track = queue.get(i);
            int number = i + 1;
            // isFlac and the save path are evaluated when the task runs, so settings changed in
            // between apply. This method locks Saver.class like the final check in save(), so that
            // check cannot run while a batch is half queued.
            executor.execute(() -> save(track, folder, isFlac(track, mp3), number, queue.size()));
        }
    }

    private static boolean isFlac(BaseTrack track, Boolean mp3)
    {
        // Only Deezer tracks that have flac qualify: with mp3 null the flac_by_default setting
        // decides, TRUE gives mp3 and FALSE gives flac.
        return track instanceof TrackDzr && ((TrackDzr) track).hasFlac()
                && (mp3 == null ? isFlacEnabledByDefault() : !mp3);
    }

    /**
     * Downloads into a ".part" file first, so a failed download leaves an existing file as it was.
     */
    private static void save(BaseTrack track, File folder, boolean flac, int number, int total)
    {
        Context context = MurglarApplication.getContext();
        // The flac flag is the same as the one deciding the URL, so the extension matches what is
        // downloaded.
        File file = new File(folder, getTrackPath(track, flac));
        File part = new File(file.getPath() + ".part");
        boolean saved = false;
        try
        {
            // With overwriting off, an existing file skips the download, yet the task still counts
            // as saved.
            if (!file.exists() || isOverwriteExisting())
            {
                // -1 shows an indeterminate bar until the first bytes arrive.
                showProgress(context, track, number, total, -1);
                // isFlac is true only for TrackDzr, so the cast holds whenever flac is set.
                String url = flac ? ((TrackDzr) track).getFlacDownloadUrl() : track.getDownloadUrl(context);
                if (url == null || url.isEmpty())
                {
                    throw new IOException("No download URL");
                }
                // Creates any folders that a tree path or a "/" in the pattern asks for.
                file.getParentFile().mkdirs();
                download(context, url, part, track, number, total);
                if (!flac)
                {
                    // Tags go into the part file before the rename, and only for mp3 files, since
                    // the tag library parses mp3 only.
                    writeTags(context, part, track);
                }
                // This reads as (exists and delete failed) or rename failed: an old file is
                // removed only after the new one is complete, and the rename then moves the part
                // into its place.
                if (file.exists() && !file.delete() || !part.renameTo(file))
                {
                    throw new IOException("Cannot write " + file);
                }
            }
            saved = true;
        }
        catch (Exception e)
        {
            // Any failure removes the partial download, so a target that existed before is left as
            // it was.
            part.delete();
            showError(context, track.getTag(), e);
        }
        synchronized (Saver.class)
        {
            // The worker has already taken this task from the queue, so an empty queue means it
            // was the last one submitted. If it failed, the progress notification is cancelled and
            // only the error notification remains.
            if (executor.getQueue().isEmpty())
            {
                showFinished(context, saved ? track.getTag() : null);
            }
        }
    }

    private static void download(Context context, String url, File file, BaseTrack track, int number, int total) throws IOException
    {
        // getContentLength gives -1 when the server sends no length; percent is then never
        // computed and the bar stays indeterminate.
        URLConnection connection = new URL(url).openConnection();
        long length = connection.getContentLength();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
        {
            byte[] buffer = new byte[8192];
            long done = 0;
            int percent = -1;
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
                done += read;
                // Percent is posted only when it changes, at most 101 updates per file: with
                // length 1,000,000 the first 8192 bytes post 0, and the next update comes at 16384
                // bytes with 1.
                if (length > 0 && done * 100 / length != percent)
                {
                    percent = (int) (done * 100 / length);
                    showProgress(context, track, number, total, percent);
                }
            }
        }
    }

    /**
     * Paths in the list are relative to the list's own folder, where the tracks are saved too.
     */
    private static void writeM3u(BasePlaylist<?> playlist, File folder)
    {
        // Each entry is an #EXTINF line with whole seconds and the track tag, then the file's
        // relative path; e.g. 215500 ms gives "#EXTINF:215,".
        StringBuilder builder = new StringBuilder("#EXTM3U\n");
        for (BaseTrack track : playlist.getTracks())
        {
            // The null mp3 choice matches what savePlaylist's tasks use, so the listed extension
            // matches the saved file.
            builder.append("#EXTINF:").append(track.getDurationMs() / 1000).append(',').append(track.getTag()).append('\n')
                    .append(getTrackPath(track, isFlac(track, null))).append('\n');
        }
        File m3u = new File(folder, clean(playlist.getTitle()) + ".m3u");
        // The folder must exist before the stream opens, and an existing list of the same name is
        // overwritten.
        folder.mkdirs();
        try (OutputStream out = new FileOutputStream(m3u))
        {
            out.write(builder.toString().getBytes("UTF-8"));
        }
        catch (IOException e)
        {
            showError(MurglarApplication.getContext(), m3u.getName(), e);
        }
    }

    /**
     * The file's path under its folder: the source's save path with %artist%, %title% and %album%
     * filled in, under artist/album folders where the source's tree setting is on.
     */
    private static String getTrackPath(BaseTrack track, boolean flac)
    {
        // Track types without a case of their own keep the default pattern and no tree.
        String pattern = DEFAULT_SAVE_PATH;
        boolean tree = false;
        if (track instanceof TrackVk)
        {
            pattern = getSavePathVk();
        }
        else if (track instanceof TrackYnd)
        {
            pattern = getSavePathYandex();
            tree = isTreePathYandex();
        }
        else if (track instanceof TrackSC)
        {
            pattern = getSavePathSoundCloud();
        }
        else if (track instanceof TrackDzr)
        {
            pattern = getSavePathDeezer();
            tree = isTreePathDeezer();
        }
        String artist = clean(track.getArtistName());
        String album = clean(getAlbumName(track));
        // Only the inserted values are cleaned, so a "/" typed into the pattern stays and makes
        // folders; e.g. artist "A/B", title "Song" and the default pattern give "A_B - Song".
        String path = pattern
                .replace("%artist%", artist)
                .replace("%title%", clean(track.getTitle()))
                .replace("%album%", album);
        if (tree)
        {
            // With tree on, a Deezer track by "A/B" on album "X" gets "A_B/X/A_B - Song.mp3"; an
            // empty album drops its folder.
            path = artist + "/" + (album.isEmpty() ? "" : album + "/") + path;
        }
        return path + (flac ? ".flac" : ".mp3");
    }

    private static String getAlbumName(BaseTrack track)
    {
        String album = null;
        if (track instanceof TrackYnd)
        {
            album = ((TrackYnd) track).getAlbumName();
        }
        else if (track instanceof TrackDzr)
        {
            album = ((TrackDzr) track).getAlbumName();
        }
        // Only Yandex and Deezer tracks carry an album; others give "", which leaves out the album
        // tag and the album folder.
        return album == null ? "" : album;
    }

    /**
     * Characters that file names cannot hold, "/" among them, become "_".
     */
    private static String clean(String name)
    {
        // E.g. " a/b:c " becomes "a_b_c", and null becomes "".
        return name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
    }

    private static byte[] getCover(Context context, BaseTrack track)
    {
        CoverSize size = getCoverSize();
        // No cover when sizing is NONE, when the track has none, or for a VK track while VK covers
        // are off.
        if (size == CoverSize.NONE || !track.hasCover() || track instanceof TrackVk && !isSaveCoversVk())
        {
            return null;
        }
        try
        {
            Bitmap bitmap = track.getBigCover(context);
            // Scales by the longer side and keeps the aspect ratio with integer division: 1200x800
            // at SIZE_600 becomes 600x400.
            int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (side > size.size)
            {
                bitmap = Bitmap.createScaledBitmap(bitmap,
                        bitmap.getWidth() * size.size / side, bitmap.getHeight() * size.size / side, true);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Quality 90 matters for JPEG only; PNG is lossless and ignores it.
            bitmap.compress(getCoverFormat().format, 90, out);
            return out.toByteArray();
        }
        catch (Exception e)
        {
            // A failed cover only drops the picture; writeTags still writes the other frames.
            Log.w(TAG, "Cover not loaded for " + track.getTag(), e);
            return null;
        }
    }

    private static void showProgress(Context context, BaseTrack track, int number, int total, int percent)
    {
        // setOnlyAlertOnce keeps repeated updates from alerting again, and ongoing stops the user
        // from swiping the notification away while downloads run.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(track.getTag())
                .setContentText(DeviceInfo.getString(R.string.saver_progress, number, total))
                .setProgress(100, Math.max(percent, 0), percent < 0)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build());
    }

    /**
     * The progress notification becomes "completed" when the queue is empty, or goes away when
     * its last track failed.
     */
    private static void showFinished(Context context, String lastSaved)
    {
        if (lastSaved == null)
        {
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
            return;
        }
        // Auto-cancel dismisses the completed notification when it is tapped.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(DeviceInfo.getString(R.string.track_download_completed))
                .setContentText(lastSaved)
                .setAutoCancel(true)
                .build());
    }

    /**
     * synchronized keeps the counter increments apart when callers on different threads report
     * errors.
     */
    private static synchronized void showError(Context context, String name, Exception e)
    {
        Log.w(TAG, "Not saved: " + name, e);
        // The title names the track tag, the playlist title or the m3u file name, and the text is
        // the exception message.
        NotificationManagerCompat.from(context).notify(++errorNotificationId, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(DeviceInfo.getString(R.string.saver_error, name))
                .setContentText(e.getMessage())
                .setAutoCancel(true)
                .build());
    }
}
