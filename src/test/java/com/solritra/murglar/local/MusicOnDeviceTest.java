/*
 * Runs the "Music on device" screen from the launcher with three tagged MP3 files registered
 * through DeviceMusic. It checks the list, playback that starts from a tapped row, the lyrics
 * entry of a file that has its own lyrics, and the playing marker as playback moves on. A
 * StubServer is started for each test because AppRun is built around one. setUp leaves the screen
 * and its list ready, and the tests settle the paused looper after each tap.
 */
package com.solritra.murglar.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solritra.murglar.AppRun;
import com.solritra.murglar.DeviceMusic;
import com.solritra.murglar.R;
import com.solritra.murglar.common.app.MurglarApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MusicOnDeviceTest {
    private StubServer server;
    private View screen;
    private RecyclerView list;

    /** Three tagged MP3 files on the device, one in the system's ringtone folder; the screen opened from the drawer. */
    @Before
    public void openMusicOnDevice() throws Exception {
        server = StubServer.start(0);
        AppRun run = new AppRun(server);
        // The arguments are the source audio, the path on the device, the title, the artist and
        // the lyrics; null means the file holds no lyrics.
        DeviceMusic.put(new File("stubs/data/audio/tone-a.mp3"), "Music/a.mp3", "Morning", "Band A", null);
        DeviceMusic.put(new File("stubs/data/audio/tone-b.mp3"), "Music/b.mp3", "Evening", "Band B", "Evening falls on the harbour");
        // This file sits in the ringtone folder, and the list must leave it out.
        DeviceMusic.put(new File("stubs/data/audio/tone-c.mp3"), "Ringtones/c.mp3", "Ring", "Phone", null);
        screen = run.startFromLauncher(true, "Music on device");
        list = screen.findViewById(R.id.recycler_view);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * True when the row with this title shows its playing indicator.
     */
    private boolean marked(String title) {
        return AppRun.row(list, title).findViewById(R.id.playing_indicator).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listsTheDevicesMusicAndPlaysItFromTheTappedTrack() {
        // Two rows, because the ringtone file is excluded.
        assertEquals(2, list.getAdapter().getItemCount());
        assertNotNull(AppRun.findText(list, "Band B"));
        // The duration is shown as minutes and two-digit seconds.
        assertNotNull(AppRun.findText(list, "0:02"));
        assertNull(AppRun.findText(list, "Ring"));

        AppRun.row(list, "Evening").performClick();
        AppRun.settle();
        // The queue is the whole list of two tracks, not only the tapped one.
        assertEquals(2, MurglarApplication.getMusicProvider().getCurrentQueue().size());
        // The bottom sheet shows the title of the track now playing.
        assertNotNull(AppRun.findText(screen.findViewById(R.id.bottom_sheet), "Evening"));
    }

    /** The row menu offers the lyrics only for a file that holds them, and shows them. */
    @Test
    public void theRowMenuShowsTheFilesOwnLyrics() {
        AppRun.row(list, "Morning").findViewById(R.id.menu_image_button).performClick();
        // tapPopupItem throws IllegalArgumentException when the entry is absent, which is how the
        // test shows that a file without lyrics gets no Lyrics entry.
        assertThrows(IllegalArgumentException.class, () -> AppRun.tapPopupItem("Lyrics"));
        AppRun.row(list, "Evening").findViewById(R.id.menu_image_button).performClick();
        AppRun.tapPopupItem("Lyrics");
        AppRun.settle();
        TextView lyrics = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Evening falls on the harbour", lyrics.getText().toString());
    }

    @Test
    public void theRowOfThePlayingTrackIsMarkedAsPlaybackGoesOn() {
        AppRun.row(list, "Morning").performClick();
        AppRun.settle();
        assertEquals(true, marked("Morning"));
        assertEquals(false, marked("Evening"));

        // Pausing keeps the marker on the paused track's row.
        screen.findViewById(R.id.playPauseImageButton).performClick();
        AppRun.settle();
        assertEquals(true, marked("Morning"));

        // Moving to the next track moves the marker to that track's row.
        screen.findViewById(R.id.nextTrackImageButton).performClick();
        AppRun.settle();
        assertEquals(false, marked("Morning"));
        assertEquals(true, marked("Evening"));
    }
}
