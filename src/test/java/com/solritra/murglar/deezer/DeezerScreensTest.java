/*
 * Drives the app's Deezer screens through Robolectric against a StubServer that each test starts
 * with port 0 and stops afterwards, so favourites removed or added in one test do not reach the
 * next. setUp binds the service and then builds a MusicActivity. Each test reaches its screen
 * through the drawer or the settings. The private helpers read the fragment currently shown: its
 * list of rows and, on the search page, one section per result kind. They settle or idle the
 * paused main looper after each tap so that assertions see the finished screen. The tests cover
 * sign-in and sign-out, search, favourites, history paging, row menus, and playback that goes on
 * through the track cache after the activity is destroyed.
 */
package com.solritra.murglar.deezer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solritra.murglar.AppRun;
import com.solritra.murglar.R;
import com.solritra.murglar.common.activities.MusicActivity;
import com.solritra.murglar.common.app.MurglarApplication;
import com.solritra.murglar.common.library.DeezerApi;
import com.solritra.murglar.common.library.Saver;
import com.solritra.murglar.common.library.TrackDzr;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import app.cache.TrackCacheManager;
import stubserver.StubServer;

/**
 * The Deezer screens as a user reaches them from the drawer, against the stand-in's "deezer" data
 * (stubs/data/stub-data.json; Mira Ostrova signs in). A server a test, as the
 * favourites change.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DeezerScreensTest {
    /**
     * Summary that both login preferences show once sign-in succeeds; it is compared as exact
     * text, so it must match the preference's string character for character.
     */
    private static final String SIGNED_IN = "Signed in as Mira Ostrova";

    /**
     * A fresh folder for each test; rowMenus uses it as the directory that saved files go to.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private StubServer server;
    private AppRun run;
    private ActivityController<MusicActivity> controller;
    private MusicActivity activity;

    @Before
    public void setUp() {
        // A new server per test keeps favourite changes made by one test out of the next one's
        // data.
        server = StubServer.start(0);
        run = new AppRun(server);
        // The service is bound before the activity is built, and idle then runs the work that
        // setup queued on the paused looper, so the activity is ready when it is read.
        run.bindService();
        controller = Robolectric.buildActivity(MusicActivity.class).setup();
        AppRun.idle();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Stops the per-test server; the next test's setUp starts a new one.
        server.stop();
    }

    /**
     * The Deezer settings sign in through the web view and by ARL, show who is signed in,
     * and sign out.
     */
    @Test
    public void signInByWebAndArlAndSignOut() {
        // Settings, then its sources screen, then the Deezer screen; openPreference returns the
        // fragment that each step shows, and only the last one is kept.
        run.openDrawerEntry(activity, "Settings");
        AppRun.openPreference(activity, "screen_sources");
        PreferenceFragmentCompat deezer = AppRun.openPreference(activity, "screen_dzr");
        Preference web = deezer.findPreference("login_dzr");
        Preference byArl = deezer.findPreference("login_dzr_via_arl");
        assertEquals("Not signed in to Deezer", web.getSummary().toString());

        // Web sign-in completes asynchronously, so the summary is polled for up to 10000 ms; once
        // it changes, the ARL entry shows the same account.
        web.performClick();
        assertTrue(AppRun.waitFor(() -> SIGNED_IN.equals(web.getSummary().toString()), 10000));
        assertEquals(SIGNED_IN, byArl.getSummary().toString());

        // Sign-out asks for confirmation first; clicking the dialog's positive button confirms it.
        deezer.findPreference("reset_auth_data_dzr").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals("Not signed in to Deezer", byArl.getSummary().toString());

        byArl.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText("a1f0c9e27b3d48e6905c7d12e4b8f3a6");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.waitFor(() -> SIGNED_IN.equals(web.getSummary().toString()), 5000));

        // The FLAC switch sets the default the rows' size and bitrate and the downloads follow.
        deezer.findPreference("flac_by_default").performClick();
        // A single click on the switch is expected to turn FLAC on as Saver's default.
        assertTrue(Saver.isFlacEnabledByDefault());
    }

    /**
     * Three of each kind; "show all" opens each whole list and the tracks page on; an
     * artist opens its discography, an album or playlist its tracks; a track plays with the shown
     * tracks as the queue.
     */
    @Test
    public void searchShowsEachKindOpensThemAndPlaysATrack() {
        // Searches for a single letter so that every kind has results. Going by what the later
        // taps open, kinds 0 to 3 are tracks, artists, albums and playlists.
        run.openDrawerEntry(activity, "Deezer: search");
        search("e");
        for (int kind = 0; kind < 4; kind++) {
            assertEquals(3, preview(kind).getChildCount());
        }

        // 20 tracks and the footer, then the next page
        showAll(0);
        RecyclerView all = list();
        // The first page gives 21 items: 20 tracks and the loading footer. Scrolling to position
        // 20, the footer, asks for the next page, and a count of 31 shows that it was appended.
        assertEquals(21, all.getAdapter().getItemCount());
        all.scrollToPosition(20);
        assertTrue(AppRun.waitFor(() -> all.getAdapter().getItemCount() == 31, 5000));
        back();
        // Expected first title of each whole list, indexed by kind; index 0 is null because the
        // tracks list was already checked above.
        String[] firsts = {null, "Velvet Arcade", "Low Tide Letters", "Road Trip Mix"};
        for (int kind = 1; kind < 4; kind++) {
            showAll(kind);
            // Every "show all" list is titled with the query rather than with the kind.
            assertEquals("e", activity.getTitle().toString());
            assertEquals(firsts[kind], titles().get(0));
            back();
        }

        // An artist opens its discography of two albums, and the second album opens its three
        // tracks; the two back presses below return to the search page.
        open(preview(1).getChildAt(0), "Velvet Arcade");
        assertEquals(Arrays.asList("Neon Orchard", "Midnight Arcade"), titles());
        open(list().getChildAt(1), "Midnight Arcade");
        assertEquals(3, titles().size());
        back();
        back();
        open(preview(2).getChildAt(1), "Paper Lanterns");
        assertEquals(3, titles().size());
        back();
        open(preview(3).getChildAt(0), "Road Trip Mix");
        assertEquals("Long Way Round", titles().get(0));
        back();

        // Tapping the second track preview plays it with the 20-track first page as the queue, not
        // only the three previews on screen.
        preview(0).getChildAt(1).performClick();
        assertEquals("Salt Letters", MurglarApplication.getMusicProvider().getCurrentTrack().getTitle());
        assertEquals(20, MurglarApplication.getMusicProvider().getCurrentQueue().size());
    }

    /**
     * Favourite tracks, albums (then tracks), artists (then discography), playlists (then
     * tracks), and the history, which pages on.
     */
    @Test
    public void favouritesAndHistory() {
        // Favourites and history need the signed-in account; login returns whether it succeeded.
        assertTrue(run.login(activity, "deezer"));
        run.openDrawerEntry(activity, "Deezer: my tracks");
        assertEquals(Arrays.asList("Night Market", "Snowline", "Long Way Round"), titles());
        run.openDrawerEntry(activity, "Deezer: my albums");
        assertEquals(Arrays.asList("Neon Orchard", "Glass Garden"), titles());
        open(list().getChildAt(1), "Glass Garden");
        assertEquals(Arrays.asList("Glass Garden", "Greenhouse", "Thin Ice"), titles());
        run.openDrawerEntry(activity, "Deezer: my artists");
        assertEquals(Arrays.asList("Nadia Frost", "Ostrich Parade"), titles());
        open(list().getChildAt(0), "Nadia Frost");
        assertEquals(Arrays.asList("Snowline", "Glass Garden"), titles());
        run.openDrawerEntry(activity, "Deezer: my playlists");
        assertEquals(Arrays.asList("Road Trip Mix"), titles());
        open(list().getChildAt(0), "Road Trip Mix");
        // Counts adapter items rather than attached rows, so rows below the visible area are
        // counted too.
        assertEquals(5, list().getAdapter().getItemCount());

        run.openDrawerEntry(activity, "Deezer: history");
        RecyclerView history = list();
        assertEquals("Midnight Arcade", titles().get(0));
        // 21 items are the first 20 history entries plus the footer. After the scroll, a count of
        // 23 shows that the second page was appended.
        assertEquals(21, history.getAdapter().getItemCount());
        history.scrollToPosition(20);
        assertTrue(AppRun.waitFor(() -> history.getAdapter().getItemCount() == 23, 5000));
    }

    /**
     * A history page that fails (the server gone) ends paging: the footer goes instead of
     * loading for ever.
     */
    @Test
    public void historyPageThatFailsEndsPaging() {
        assertTrue(run.login(activity, "deezer"));
        run.openDrawerEntry(activity, "Deezer: history");
        RecyclerView history = list();
        assertEquals(21, history.getAdapter().getItemCount());
        // Pointing the API at an address with no server makes the next page request fail. The
        // count then falls from 21 to 20: the loaded rows stay and only the footer goes.
        DeezerApi.setBaseUrl(AppRun.goneServerUrl());
        history.scrollToPosition(20);
        assertTrue(AppRun.waitFor(() -> history.getAdapter().getItemCount() == 20, 5000));
    }

    /**
     * The rows' menus: add and remove favourites with the matching entry and toast, copy
     * link, lyrics, size and bitrate, save as mp3 and flac, open album and artist.
     */
    @Test
    public void rowMenus() throws Exception {
        assertTrue(run.login(activity, "deezer"));
        // Saved files go into the temporary folder, which saved() walks later to find them.
        File music = temp.newFolder("Music");
        Saver.setMusicDirectory(music.getPath());

        run.openDrawerEntry(activity, "Deezer: my tracks");
        AppRun.openRowMenu(list().getChildAt(0));
        // The track is already a favourite, so its menu must not offer to add it;
        // findTextInWindows returns null when the text is not on screen.
        assertNull(AppRun.findTextInWindows(activity, "Add to favourites"));
        choose("Remove from favourites");
        // The toast reads "Removed", then the artist, " - " and the title.
        assertEquals("Removed Harbor Lights - Night Market", ShadowToast.getTextOfLatestToast());
        // Opening the screen again reloads it, which confirms that the removal took effect on the
        // server.
        run.openDrawerEntry(activity, "Deezer: my tracks");
        assertEquals(Arrays.asList("Snowline", "Long Way Round"), titles());

        run.openDrawerEntry(activity, "Deezer: search");
        search("harbour wall");
        // This view is kept across all the menu actions that follow, so each menu and the size
        // text refer to the same track.
        View track = preview(0).getChildAt(0);
        AppRun.openRowMenu(track);
        assertNull(AppRun.findTextInWindows(activity, "Remove from favourites"));
        choose("Add to favourites");
        assertEquals("Added Harbor Lights - Harbour Wall", ShadowToast.getTextOfLatestToast());
        AppRun.openRowMenu(track);
        choose("Copy the link");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link is the public track URL built from the track's id, 10001 here.
        assertEquals("https://www.deezer.com/track/10001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        AppRun.openRowMenu(track);
        // After the add above, the same menu now offers removal instead.
        assertNotNull(AppRun.findTextInWindows(activity, "Remove from favourites"));
        choose("Lyrics");
        AlertDialog lyrics = (AlertDialog) ShadowDialog.getLatestDialog();
        // The lyrics show in a plain dialog's message; it is dismissed so the next getLatestDialog
        // does not find it.
        assertTrue(((TextView) lyrics.findViewById(android.R.id.message)).getText().toString().startsWith("Stone on stone"));
        lyrics.dismiss();
        AppRun.openRowMenu(track);
        choose("File size and bitrate");
        // The row shows a size with one decimal digit, a slash and a whole bitrate; both '.' and
        // ',' are accepted as the decimal mark so the check passes in either locale format.
        assertTrue(((TextView) track.findViewById(R.id.file_size_and_bitrate_text_view)).getText().toString().matches("\\d+[.,]\\d/\\d+"));
        AppRun.openRowMenu(track);
        choose("Save as MP3");
        AppRun.openRowMenu(track);
        choose("Save as FLAC");
        // Both downloads run at the same time, so the test polls until both names, artist " - "
        // title plus extension, appear anywhere under the folder.
        assertTrue(AppRun.waitFor(() -> saved(music).containsAll(Arrays.asList("Harbor Lights - Harbour Wall.mp3", "Harbor Lights - Harbour Wall.flac")), 10000));

        AppRun.openRowMenu(track);
        // Open album shows the album's track list, titled with the album's name; the menu of its
        // first row then opens the artist.
        choose("Open album");
        assertEquals("Low Tide Letters", activity.getTitle().toString());
        AppRun.openRowMenu(list().getChildAt(0));
        choose("Open artist");
        assertEquals("Harbor Lights", activity.getTitle().toString());
        // The artist screen lists the artist's two albums.
        assertEquals(Arrays.asList("Low Tide Letters", "Paper Lanterns"), titles());
        AppRun.openRowMenu(list().getChildAt(0));
        choose("Add to favourites");
        // For an album, the toast names only the album, without an artist.
        assertEquals("Added Low Tide Letters", ShadowToast.getTextOfLatestToast());
        run.openDrawerEntry(activity, "Deezer: my artists");
        // Row 1 of "my artists" is the second favourite artist.
        AppRun.openRowMenu(list().getChildAt(1));
        choose("Remove from favourites");
        assertEquals("Removed Ostrich Parade", ShadowToast.getTextOfLatestToast());
        run.openDrawerEntry(activity, "Deezer: my playlists");
        AppRun.openRowMenu(list().getChildAt(0));
        choose("Remove from favourites");
        assertEquals("Removed Road Trip Mix", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A track of a favourite album plays, read through the track cache, and plays on when
     * the user leaves the app (its rows are unbound while the screen is destroyed).
     */
    @Test
    public void aListTrackPlaysThroughTheCacheAndOnWhenTheAppIsLeft() {
        assertTrue(run.login(activity, "deezer"));
        run.openDrawerEntry(activity, "Deezer: my albums");
        // Opens the first favourite album and taps its second track, which becomes the current
        // track.
        open(list().getChildAt(0), "Neon Orchard");
        list().getChildAt(1).performClick();
        TrackDzr tapped = (TrackDzr) MurglarApplication.getMusicProvider().getCurrentTrack();
        assertEquals("Plum Light", tapped.getTitle());
        // Idles before tearing down so that the started playback is queued to the service before
        // the activity goes away.
        AppRun.idle();
        // Pausing, stopping and destroying the activity unbinds the list's rows. Playback must go
        // on in the service, so the poll waits for both the playing state and a fully cached copy
        // of the tapped track.
        controller.pause().stop().destroy();
        assertTrue(AppRun.waitFor(() -> run.service.get().getPlaybackState() == PlaybackStateCompat.STATE_PLAYING
                && TrackCacheManager.getCacheState(tapped) == TrackCacheManager.CacheState.FULLY_CACHED, 10000));
    }

    private void search(String query) {
        AppRun.typeSearch(activity, query, false);
        // The condition never holds, so this waits out the whole limit to give the results time to
        // load; there is no single view to poll for across the four sections.
        AppRun.waitFor(() -> false, 2500);
    }

    /**
     * Idles first so that a fragment opened just before has laid out its list; AppRun.shown gives
     * the fragment that is on screen.
     */
    private RecyclerView list() {
        AppRun.idle();
        return AppRun.shown(activity).requireView().findViewById(R.id.recycler_view);
    }

    /**
     * The search page is a RecyclerView with one row per kind. Scrolling to that row and idling
     * makes sure its holder is bound; findViewHolderForAdapterPosition returns null for a position
     * that has no bound holder.
     */
    private View section(int kind) {
        RecyclerView sections = AppRun.shown(activity).requireView().findViewById(R.id.recycler);
        sections.scrollToPosition(kind);
        AppRun.idle();
        return sections.findViewHolderForAdapterPosition(kind).itemView;
    }

    private RecyclerView preview(int kind) {
        return section(kind).findViewById(R.id.brief_search_result_recycler_view);
    }

    /**
     * Each section has its own "view all" button; settle lets the new screen open before the test
     * reads it.
     */
    private void showAll(int kind) {
        section(kind).findViewById(R.id.view_all_button).performClick();
        AppRun.settle();
    }

    /**
     * Clicks the row, lets the screen change, and checks the new screen's title, so a tap that
     * opened nothing fails here rather than at a later assertion.
     */
    private void open(View row, String title) {
        row.performClick();
        AppRun.settle();
        assertEquals(title, activity.getTitle().toString());
    }

    private void back() {
        activity.onBackPressed();
        AppRun.settle();
    }

    /**
     * A popup entry's action may finish asynchronously, with a toast, the clipboard or a download,
     * so this waits a fixed 1000 ms with a condition that never holds.
     */
    private static void choose(String entry) {
        AppRun.tapPopupItem(entry);
        AppRun.waitFor(() -> false, 1000);
    }

    /** The titles the shown rows of the list show. */
    private List<String> titles() {
        RecyclerView list = list();
        List<String> titles = new ArrayList<>();
        // Only rows currently attached to the RecyclerView are read, not every adapter item. A
        // row's title is taken from either of two view ids, and a row that has neither is skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title_text_view);
            title = title != null ? title : list.getChildAt(i).findViewById(R.id.title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /**
     * Files.walk includes the folder itself and every file and directory below it, so the names of
     * all of them are returned. An IOException is rethrown unchecked so the method can be called
     * from a lambda.
     */
    private static List<String> saved(File folder) {
        try {
            return Files.walk(folder.toPath()).map(path -> path.getFileName().toString()).collect(Collectors.toList());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
