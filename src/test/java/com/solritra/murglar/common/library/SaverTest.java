/*
 * Tests Saver against a JDK HttpServer that serves the same MP3 bytes for every path under
 * /audio/, saving into a temporary Music folder. Downloads run in the background, so the tests
 * poll Robolectric's shadow NotificationManager until the saver's notification reports completion
 * or an error. The tests cover file names built from the path pattern, keeping or replacing
 * existing files, ID3 tag writing, and saving a playlist to its own folder with an M3U file. Saver
 * settings are set through its static setters.
 */
package com.solritra.murglar.common.library;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;
import com.solritra.murglar.common.app.MurglarApplication;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SaverTest {
    /**
     * awaitFinished looks up the progress notification under this id.
     */
    private static final int NOTIFICATION_ID = 0x5a7e;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Read from the repository's stub data, so the tests run with the project directory as working
     * directory.
     */
    private byte[] audio;
    private HttpServer server;
    private File music;

    @Before
    public void setUp() throws Exception {
        audio = Files.readAllBytes(Paths.get("stubs/data/audio/tone-a.mp3"));
        // Port 0 makes the JDK bind a free ephemeral port; url reads the real port back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/", exchange -> {
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio);
            }
        });
        server.start();
        // The folder is created under the TemporaryFolder rule, which deletes it after each test.
        music = temp.newFolder("Music");
        Saver.setMusicDirectory(music.getPath());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/" + name;
    }

    private static TrackDzr track(String artist, String title, String url) {
        // The duration is 2000 ms, which the M3U test expects as "#EXTINF:2". The title is passed
        // a second time later in the argument list, and after setWriteTrackIdsToTags the tag
        // comment reads back as "Title".
        return new TrackDzr(title, artist, 2000, null, null, title, "7", "1", "Album", "2020", 1,
                false, "", url, "");
    }

    private static NotificationManager notifications() {
        return (NotificationManager) MurglarApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Waits until the progress notification has turned into "completed".
     */
    private static void awaitFinished() throws InterruptedException {
        // At most 200 polls of 50 ms, about 10 seconds.
        for (int i = 0; i < 200; i++) {
            Notification n = shadowOf(notifications()).getNotification(NOTIFICATION_ID);
            // A notification that is determinate and has a progress maximum of 0 no longer shows a
            // progress bar, which is taken as finished.
            if (n != null && !n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)
                    && n.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 0) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("downloads did not finish");
    }

    @Test
    public void downloadsIntoFolderByPathSettingAndKeepsOrReplacesExisting() throws Exception {
        // With this pattern, "AC/DC" and "New?" become AC_DC/New_.mp3, because the slash and
        // question mark are replaced with underscores, while "A" and "Old" give A/Old.mp3.
        Saver.setSavePathDeezer("%artist%/%title%");
        File kept = new File(music, "A/Old.mp3");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), "old".getBytes(StandardCharsets.UTF_8));

        Saver.enqueueTracks(Arrays.asList(track("A", "Old", url("a.mp3")), track("AC/DC", "New?", url("b.mp3"))));
        awaitFinished();

        assertArrayEquals(audio, Files.readAllBytes(new File(music, "AC_DC/New_.mp3").toPath()));
        // Without overwrite, the existing A/Old.mp3 keeps its content "old".
        assertEquals("old", new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));

        // Cancelled so that awaitFinished waits for the new run instead of finding the finished
        // notification from the first run.
        notifications().cancelAll();
        Saver.setOverwriteExisting(true);
        Saver.enqueueTracks(Collections.singletonList(track("A", "Old", url("a.mp3"))));
        awaitFinished();
        assertArrayEquals(audio, Files.readAllBytes(kept.toPath()));
    }

    @Test
    public void trackWithoutUrlEndsInErrorNotification() throws Exception {
        Saver.enqueueTracks(Collections.singletonList(track("A", "Gone", null)));
        // Waits up to about 10 seconds for the first notification, then a little longer so that a
        // later error notification can also arrive.
        for (int i = 0; i < 200 && shadowOf(notifications()).size() < 1; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        boolean error = false;
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            // Every notification is scanned, because the error may not be the one under
            // NOTIFICATION_ID.
            error |= n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().equals("Could not save A - Gone");
        }
        assertTrue(error);
        assertFalse(new File(music, "A - Gone.mp3").exists());
    }

    @Test
    public void tagsAreWrittenOnlyWhereForcedOverExistingTags() throws Exception {
        File file = temp.newFile("t.mp3");
        Files.write(file.toPath(), audio);
        TrackDzr track = track("Artist", "Title", null);

        Saver.writeTags(MurglarApplication.getContext(), file, track);
        // Without forcing, the tag already in the file, with the title "tone-a", is left as it is.
        assertEquals("tone-a", new Mp3File(file).getId3v2Tag().getTitle());

        Saver.setForceWriteTags(true);
        Saver.setWriteTrackIdsToTags(true);
        Saver.writeTags(MurglarApplication.getContext(), file, track);
        ID3v2 tag = new Mp3File(file).getId3v2Tag();
        assertEquals("Title", tag.getTitle());
        assertEquals("Artist", tag.getArtist());
        assertEquals("Album", tag.getAlbum());
        assertEquals("Title", tag.getComment());
    }

    @Test
    public void playlistToOwnFolderWritesM3u() throws Exception {
        Saver.setSaveM3uPlaylists(true);
        // The final argument gives a track count of 2, matching the two tracks added below.
        PlaylistDzr playlist = new PlaylistDzr("1", "Mix", "me", null, null, 2);
        playlist.getTracks().addAll(Arrays.asList(track("A", "One", url("1.mp3")), track("B", "Two", url("2.mp3"))));

        Saver.enqueuePlaylistToOwnFolder(playlist);
        awaitFinished();

        File folder = new File(music, "Mix");
        assertTrue(new File(folder, "A - One.mp3").exists());
        assertTrue(new File(folder, "B - Two.mp3").exists());
        // Each entry's EXTINF value is the 2000 ms duration in seconds, and each entry path is
        // relative to the playlist folder.
        assertEquals("#EXTM3U\n#EXTINF:2,A - One\nA - One.mp3\n#EXTINF:2,B - Two\nB - Two.mp3\n",
                new String(Files.readAllBytes(new File(folder, "Mix.m3u").toPath()), StandardCharsets.UTF_8));
    }
}
