/*
 * Drives the SoundCloud screens from launch through a MusicActivity, against one StubServer that
 * all tests of the class share; it starts before the first test and stops after the last. Each
 * test launches afresh, accepts the launch dialog, signs in where needed and opens its screen from
 * the drawer. The helpers read the current list through its FastAdapter items rather than its
 * views, so titles include rows that are not laid out. The tall screen qualifier is there so that
 * sectionRow, which takes section views by child index, finds every section attached.
 */
package com.solritra.murglar.sc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IItem;
import com.solritra.murglar.AppRun;
import com.solritra.murglar.R;
import com.solritra.murglar.common.activities.MusicActivity;
import com.solritra.murglar.common.app.MurglarApplication;
import com.solritra.murglar.common.library.BaseTrack;
import com.solritra.murglar.common.library.Saver;
import com.solritra.murglar.common.views.BasePlaylistItem;
import com.solritra.murglar.common.views.BaseTrackItem;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.cache.TrackCacheManager;
import prefs.Prefs;
import stubserver.StubServer;

/**
 * The SoundCloud screens as a user goes through them, from the launcher, against the stand-in
 * server and its data file.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w400dp-h2000dp")
public class SoundCloudScreensTest {
    /**
     * Shared by every test in the class, so what one test changes on the server is still there for
     * the tests after it.
     */
    private static StubServer server;
    private AppRun run;
    private MusicActivity activity;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void start() {
        // Robolectric copies a cover picture pixel by pixel each time the session's metadata is
        // read, which takes minutes; none of these screens needs it.
        Prefs.setShowArtOnLockscreen(false);
        run = new AppRun(server);
        // launch returns a dialog shown at start; its positive button is accepted, and idle lets
        // the main activity come up before it is taken.
        run.launch().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        activity = run.main();
    }

    /**
     * The settings' sign-in goes through the web view to the stand-in's page, both login
     * summaries say so, and the SoundCloud sign-out ends it.
     */
    @Test
    public void signInFromTheSettingsShowsInTheSummaryAndSignOutEndsIt() {
        run.openDrawerEntry(activity, "Settings");
        AppRun.openPreference(activity, "screen_sources");
        PreferenceFragmentCompat soundCloud = AppRun.openPreference(activity, "screen_sc");
        Preference login = soundCloud.findPreference("login_sc");
        // Both expected summaries come from the app's string resources, so the check follows
        // whatever text the resources hold.
        String signedIn = activity.getString(R.string.sc_logged_in);
        String signedOut = activity.getString(R.string.sc_not_logged_in);
        assertEquals(signedOut, login.getSummary().toString());

        login.performClick();
        assertTrue(AppRun.waitFor(() -> signedIn.equals(login.getSummary().toString()), 10000));
        assertEquals(signedIn, soundCloud.findPreference("login_sc_via_token").getSummary().toString());

        soundCloud.findPreference("reset_auth_data_sc").performClick();
        // Idle lets the confirmation dialog appear before getLatestDialog reads it.
        AppRun.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals(signedOut, login.getSummary().toString());
        assertEquals(signedOut, soundCloud.findPreference("login_sc_via_token").getSummary().toString());
    }

    /**
     * Three of each kind; "show all" opens each whole list, and a list longer than a page
     * gets its next page on scrolling; a playlist or an album opens its tracks; a track plays.
     */
    @Test
    public void searchShowsEachKindWholeListsPageAndResultsOpenOrPlay() {
        run.login(activity, "soundcloud");
        run.openDrawerEntry(activity, "SoundCloud: search");
        // An empty box shows the empty state.
        assertTrue(AppRun.findText(AppRun.shown(activity).requireView(), "Nothing here yet").isShown());
        // Kinds run 0 to 2 for tracks, playlists and albums.
        search("drift", 0);
        for (int kind = 0; kind < 3; kind++) {
            assertEquals(3, section(kind).getChildCount());
        }

        // Size of each kind's whole list for "drift", in kind order.
        int[] sizes = {4, 4, 3};
        for (int kind = 0; kind < 3; kind++) {
            sectionRow(kind).findViewById(R.id.view_all_button).performClick();
            AppRun.settle();
            assertEquals("drift", activity.getTitle().toString());
            assertEquals(sizes[kind], titles().size());
            back();
        }

        // The second playlist preview opens "Drift Mix" and its three tracks.
        section(1).getChildAt(1).performClick();
        AppRun.settle();
        assertEquals("Drift Mix", activity.getTitle().toString());
        assertEquals(Arrays.asList("Slow Orbit (Extended)", "Glass Harbour", "Continental Drift"), titles());
        back();
        section(2).getChildAt(0).performClick();
        AppRun.settle();
        assertEquals("Afterglow", activity.getTitle().toString());
        assertEquals(Arrays.asList("Slow Orbit (Extended)", "Tidewater", "Glass Harbour"), titles());
        back();

        section(0).getChildAt(1).performClick();
        // The second track preview must end up playing as media id 4002.
        assertPlays("4002");

        // 52 playlists hold "loop"; a page has 50.
        search("loop", 1);
        sectionRow(1).findViewById(R.id.view_all_button).performClick();
        AppRun.settle();
        assertEquals(50, titles().size());
        // Scrolling to the 50th item asks for the next page. The result of the wait is not
        // asserted; the counts after settle are the check.
        list().scrollToPosition(49);
        AppRun.waitFor(() -> titles().size() > 50, 10000);
        AppRun.settle();
        assertEquals(52, titles().size());
        // As many distinct titles as titles shows that the second page did not repeat any playlist
        // from the first.
        assertEquals(52, new HashSet<>(titles()).size());
    }

    /**
     * The signed-in user's uploads, likes, history and playlists (own and liked, once each),
     * then a playlist's tracks.
     */
    @Test
    public void myTracksLikesHistoryAndPlaylistsThenAPlaylistsTracks() {
        run.login(activity, "soundcloud");
        run.openDrawerEntry(activity, "SoundCloud: my tracks");
        assertEquals(Arrays.asList("Bedroom Demo #1", "Field recording, harbour at dawn"), titles());
        run.openDrawerEntry(activity, "SoundCloud: liked tracks");
        assertEquals(Arrays.asList("Paper Moons (Acoustic)", "Slow Orbit (Extended)", "Long Way Round", "Field recording, harbour at dawn"), titles());
        run.openDrawerEntry(activity, "SoundCloud: history");
        assertEquals(Arrays.asList("Tidewater", "Brass Weather", "Slow Orbit (Extended)", "Bedroom Demo #1", "Paper Moons (Acoustic)"), titles());

        run.openDrawerEntry(activity, "SoundCloud: my playlists");
        // The user's own and liked playlists come in one list. Scrolling to the end and reading
        // again shows that paging added no duplicates.
        List<String> playlists = Arrays.asList("Commute", "Drift Mix", "Late Night Focus", "Brass Weather EP");
        assertEquals(playlists, titles());
        list().scrollToPosition(3);
        AppRun.settle();
        assertEquals(playlists, titles());

        // Tapping a playlist row opens its tracks under the playlist's title.
        row(0).performClick();
        AppRun.settle();
        assertEquals("Commute", activity.getTitle().toString());
        assertEquals(Arrays.asList("Slow Orbit (Extended)", "Paper Moons (Acoustic)", "Long Way Round"), titles());
    }

    /**
     * A private track's menu has no download entries; "Copy link" copies the permalink;
     * a public track's "Download" saves the file and "Keep offline" caches it, after which the
     * menu offers to remove it from the cache instead.
     */
    @Test
    public void trackMenuCopiesThePermalinkAndDownloadsPublicTracks() throws Exception {
        Saver.setMusicDirectory(temp.getRoot().getPath());
        run.login(activity, "soundcloud");
        run.openDrawerEntry(activity, "SoundCloud: liked tracks");

        // Row 3 is the private track: its menu has no Download or Keep offline entries but still
        // copies the link.
        openMenu(3);
        assertNull(AppRun.findTextInWindows(activity, "Download"));
        assertNull(AppRun.findTextInWindows(activity, "Keep offline"));
        AppRun.clickListEntry(AppRun.findTextInWindows(activity, "Copy link"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://soundcloud.com/mira-o/field-recording-harbour-at-dawn", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        openMenu(1);
        AppRun.clickListEntry(AppRun.findTextInWindows(activity, "Download"));
        // The file is named artist " - " title plus ".mp3", directly in the music folder set
        // above.
        File saved = new File(temp.getRoot(), "Lumen Drift - Slow Orbit (Extended).mp3");
        assertTrue(AppRun.waitFor(() -> saved.length() > 0, 15000));

        // The track is read from its adapter item before the menu opens, so the cache state can be
        // polled on the same object.
        BaseTrack track = ((BaseTrackItem<?>) item(1)).getTrack();
        openMenu(1);
        AppRun.clickListEntry(AppRun.findTextInWindows(activity, "Keep offline"));
        assertTrue(AppRun.waitFor(() -> TrackCacheManager.getCacheState(track) == TrackCacheManager.CacheState.FULLY_CACHED, 15000));
        openMenu(1);
        // Once the track is cached, the menu offers removal from the cache in place of Keep
        // offline.
        assertNull(AppRun.findTextInWindows(activity, "Keep offline"));
        assertNotNull(AppRun.findTextInWindows(activity, "Remove from the cache"));
    }

    /**
     * A tap on a row of any of the lists plays that list from the row.
     */
    @Test
    public void aTapOnARowPlaysItsList() {
        run.login(activity, "soundcloud");
        run.openDrawerEntry(activity, "SoundCloud: my tracks");
        row(0).performClick();
        assertPlays("4007");

        run.openDrawerEntry(activity, "SoundCloud: liked tracks");
        row(2).performClick();
        assertPlays("4006");
        // The queue holds the whole liked list of four tracks, not only the tapped row.
        assertEquals(4, MurglarApplication.getMusicProvider().getCurrentQueue().size());

        run.openDrawerEntry(activity, "SoundCloud: history");
        row(1).performClick();
        assertPlays("4005");

        run.openDrawerEntry(activity, "SoundCloud: my playlists");
        // Row 2 opens a playlist; row 3 of that playlist's screen is then tapped.
        row(2).performClick();
        AppRun.settle();
        row(3).performClick();
        assertPlays("4005");
        assertEquals(4, MurglarApplication.getMusicProvider().getCurrentQueue().size());
        // The tapped row shows the playing indicator.
        assertEquals(View.VISIBLE, row(3).findViewById(R.id.playing_indicator).getVisibility());
    }

    private void assertPlays(String trackId) {
        // Passes only when the current track has this media id and the service reports it as
        // playing, within 15000 ms.
        assertTrue(AppRun.waitFor(() -> trackId.equals(MurglarApplication.getMusicProvider().getCurrentTrack().getMediaId())
                && run.service.get().getPlaybackState() == PlaybackStateCompat.STATE_PLAYING, 15000));
    }

    /**
     * Types the query into the toolbar's search box and waits until the section of the given kind
     * (0 tracks, 1 playlists, 2 albums) shows results.
     */
    private void search(String query, int kind) {
        AppRun.typeSearch(activity, query, false);
        AppRun.settle();
        // Results replace the section's previous contents asynchronously, so this waits for the
        // section row to exist and for its preview list to have rows.
        assertTrue(AppRun.waitFor(() -> sectionRow(kind) != null && section(kind).getChildCount() > 0, 10000));
    }

    private View sectionRow(int kind) {
        // Takes the attached child at index kind, not the adapter position, so every section must
        // be laid out, in order, on the tall screen.
        RecyclerView sections = activity.findViewById(R.id.recycler);
        return sections.getChildAt(kind);
    }

    private RecyclerView section(int kind) {
        return sectionRow(kind).findViewById(R.id.brief_search_result_recycler_view);
    }

    private void back() {
        activity.onBackPressed();
        AppRun.settle();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler_view);
    }

    private IItem item(int position) {
        // The list screens use a FastAdapter, whose items carry the tracks and playlists.
        return ((FastAdapter<?>) list().getAdapter()).getItem(position);
    }

    /**
     * The titles of the tracks or playlists the current list screen holds.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Walks every adapter item, off-screen ones included; items of any other type are skipped.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            IItem item = item(i);
            if (item instanceof BaseTrackItem) {
                titles.add(((BaseTrackItem<?>) item).getTrack().getTitle());
            } else if (item instanceof BasePlaylistItem) {
                titles.add(((BasePlaylistItem<?>) item).getModel().getTitle());
            }
        }
        return titles;
    }

    /**
     * The row at the position once the list screen shows it.
     */
    private View row(int position) {
        // Waits until the list screen exists and has more attached rows than the position, because
        // a screen opened just before may not be laid out yet.
        assertTrue(AppRun.waitFor(() -> list() != null && list().getChildCount() > position, 10000));
        return list().getChildAt(position);
    }

    private void openMenu(int row) {
        row(row).findViewById(R.id.menu_image_button).performClick();
        // Idle lets the row's menu appear before the test looks for its entries.
        AppRun.idle();
    }
}
