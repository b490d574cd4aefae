/*
 * Tests downloads started from four places: a row's button, the player sheet, a playlist's popup
 * and multi-select, and a row's menu. The tests check the files written to the public music
 * folder, their ID3 tags and m3u lists, and the completion notification. Each test gets its own
 * StubServer and AppRun from the field initializers, and the server is stopped after each test.
 * Saver settings are set through its static setters before the screen opens.
 */
package com.solritra.murglar.common.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.view.View;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;
import com.solritra.murglar.AppRun;
import com.solritra.murglar.R;
import com.solritra.murglar.common.library.Saver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.StubServer;

/**
 * Downloads through Saver from the places a user starts them, into the default music folder.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DownloadsTest {
    /**
     * JUnit creates a new instance for each test, so every test starts its own server.
     */
    private final StubServer server = StubServer.start(0);
    private final AppRun run = new AppRun(server);
    private final File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);

    @After
    public void stopServer() {
        server.stop();
    }

    private BaseListFragment<?, ?> open(String login, String entry) {
        run.startFromLauncher(true, login, entry);
        return CachedTracksFragmentTest.shown(run);
    }

    /** Waits until the download notification tells that the queue ended with the given track. */
    static void awaitFinished(AppRun run, String track) {
        // Polls the notification with the fixed id for up to ten seconds, until its title reads
        // "Download completed" and its text names the track; the track also serves as the failure
        // message.
        NotificationManager notifications = (NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(track, AppRun.waitFor(() -> {
            Notification done = shadowOf(notifications).getNotification(0x5a7e);
            return done != null && "Download completed".equals(String.valueOf(done.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    && track.equals(String.valueOf(done.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }, 10000));
    }

    /**
     * Waits up to ten seconds for a file under the music folder and fails with the path as the
     * message.
     */
    private File saved(String path) {
        File file = new File(music, path);
        assertTrue(path, AppRun.waitFor(file::exists, 10000));
        return file;
    }

    @Test
    public void theRowsButtonSavesTheTrackNamedAndTaggedAsTheSettingsSay() throws Exception {
        // With "%artist%/%title%", the track "Low Tide" by "Lumen Drift" is saved as Lumen
        // Drift/Low Tide.mp3.
        Saver.setSavePathVk("%artist%/%title%");
        Saver.setForceWriteTags(true);
        Saver.setWriteTrackIdsToTags(true);
        BaseListFragment<?, ?> list = open("vk", "VK: my tracks");

        AppRun.row(list.recyclerView, "Low Tide").findViewById(R.id.download_image_button).performClick();
        File file = saved("Lumen Drift/Low Tide.mp3");
        // The tags are read only after the notification reports that the track finished.
        awaitFinished(run, "Lumen Drift - Low Tide");
        ID3v2 tag = new Mp3File(file).getId3v2Tag();
        assertEquals("Low Tide", tag.getTitle());
        assertEquals("Lumen Drift", tag.getArtist());
        // With track ids written to tags, the id appears in the comment field, and a cover image
        // is embedded.
        assertEquals("203_1001", tag.getComment());
        assertTrue(tag.getAlbumImage().length > 0);
    }

    @Test
    public void thePlayerSheetsButtonSavesThePlayingTrack() {
        BaseListFragment<?, ?> list = open("vk", "VK: my tracks");
        AppRun.row(list.recyclerView, "Harbour Lights").performClick();
        AppRun.settle();

        run.activity.findViewById(R.id.downloadTrackImageButton).performClick();
        // Here the file lands at the folder root as "artist - title.mp3".
        saved("Northbound Echo - Harbour Lights.mp3");
        awaitFinished(run, "Northbound Echo - Harbour Lights");
    }

    @Test
    public void playlistsSaveToTheirOwnFolderWithAListOrToTheMusicFolder() throws Exception {
        Saver.setSaveM3uPlaylists(true);
        BaseListFragment<?, ?> list = open("vk", "VK: my playlists");

        AppRun.row(list.recyclerView, "Morning Run").findViewById(R.id.download_image_button).performClick();
        AppRun.tapPopupItem("Download to its own folder");
        saved("Morning Run/Lumen Drift - Slow Orbit.mp3");
        // Each m3u entry is an #EXTINF line with the length in seconds and "artist - title",
        // followed by the file name, and only the start of the file is compared.
        String m3u = new String(Files.readAllBytes(saved("Morning Run/Morning Run.m3u").toPath()), StandardCharsets.UTF_8);
        assertTrue(m3u, m3u.startsWith("#EXTM3U\n#EXTINF:205,Copper Fox Trio - Quiet Engines\nCopper Fox Trio - Quiet Engines.mp3\n"));

        AppRun.frame();
        View other = AppRun.row(list.recyclerView, "Rainy Sunday");
        other.performLongClick();
        AppRun.idle();
        list.actionModeHelper.getActionMode().getMenu().performIdentifierAction(R.id.action_download_to_general_folder, 0);
        // The notification names the last track of the queue, so this waits for the whole
        // playlist.
        awaitFinished(run, "Ola Verne (Live) - Evening Tram");
        saved("Kira Sand - Seventh Floor.mp3");
        // Saved to the general folder, both the tracks and the m3u sit at the folder root.
        saved("Rainy Sunday.m3u");
    }

    @Test
    public void deezerTracksSaveAsMp3OrFlac() {
        BaseListFragment<?, ?> list = open("deezer", "Deezer: my tracks");
        View row = AppRun.row(list.recyclerView, "Snowline");

        row.findViewById(R.id.menu_image_button).performClick();
        AppRun.tapPopupItem("Save as FLAC");
        // The same row is saved twice, once as FLAC and once as MP3, and both files must exist.
        saved("Nadia Frost - Snowline.flac");

        row.findViewById(R.id.menu_image_button).performClick();
        AppRun.tapPopupItem("Save as MP3");
        saved("Nadia Frost - Snowline.mp3");
        awaitFinished(run, "Nadia Frost - Snowline");
    }
}
