/*
 * Robolectric tests that drive the app's Yandex Music screens as a user would, against the
 * StubServer's "yandex" data. Every test first calls start, which starts a server, launches
 * MusicActivity through AppRun and can sign in. The @After method stops that server. The looper is
 * paused, so queued main-thread work runs only when a helper idles or settles it. The user-action
 * helpers end with layout(), which lays out the window so that a later
 * findViewHolderForAdapterPosition finds bound rows. The screen readers (list, section, titles,
 * modelCount, texts) then inspect whatever fragment AppRun.shown reports.
 */
package com.solritra.murglar.yandex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IItem;
import com.solritra.murglar.AppRun;
import com.solritra.murglar.R;
import com.solritra.murglar.common.activities.MusicActivity;
import com.solritra.murglar.common.app.MurglarApplication;
import com.solritra.murglar.common.library.BaseTrack;
import com.solritra.murglar.common.library.YandexMusicApi;
import com.solritra.murglar.common.views.BaseArtistItem;
import com.solritra.murglar.common.views.BasePlaylistItem;
import com.solritra.murglar.common.views.BaseTrackItem;
import com.solritra.murglar.yandex.fragments.YandexAlbumTracksFragment;
import com.solritra.murglar.yandex.fragments.YandexArtistAlbumsFragment;
import com.solritra.murglar.yandex.fragments.YandexPlaylistTracksFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/**
 * The Yandex Music screens from the drawer, as a user goes through them, against the stand-in
 * server's "yandex" data (signed in as mira.ostrova unless a test signs in itself).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class YandexScreensTest {
    private StubServer server;
    private AppRun run;
    private MusicActivity activity;

    /**
     * signIn false leaves the app signed out, so a test can sign in through the settings itself.
     */
    private void start(boolean signIn) {
        server = StubServer.start(0);
        run = new AppRun(server);
        run.startFromLauncher(true, null);
        activity = run.main();
        if (signIn) {
            // Fails the test at once if the scripted login does not succeed, rather than later on
            // an empty screen.
            assertTrue(run.login(activity, "yandex"));
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The settings' sign-in shows the account in its summary, and signing out clears it;
     * the library screens then say so.
     */
    @Test
    public void settingsSignInShowsTheAccountAndSignOutClearsIt() {
        start(false);
        open("Settings");
        AppRun.openPreference(activity, "screen_sources");
        AppRun.openPreference(activity, "screen_ynd");
        // The summary is checked before any click, so the later summaries are known to come from
        // the sign-in and the reset.
        assertEquals("Not signed in to Yandex Music", preference("login_ynd").getSummary().toString());

        preference("login_ynd").performClick();
        // The sign-in completes after the click returns, so the summary is polled with a 10000 ms
        // limit, and the test fails if waitFor gives false.
        assertTrue(AppRun.waitFor(() -> "Signed in as mira.ostrova".equals(preference("login_ynd").getSummary().toString()), 10000));

        preference("reset_auth_data_ynd").performClick();
        // Idling first lets the confirmation dialog show, so getLatestDialog returns it; the
        // positive button confirms the reset.
        AppRun.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals("Not signed in to Yandex Music", preference("login_ynd").getSummary().toString());

        // Signed out, the list loads nothing: a toast, zero rows (the footer is not counted) and
        // the error text on the screen.
        open("Yandex: my tracks");
        assertEquals("Not signed in to Yandex Music", ShadowToast.getTextOfLatestToast());
        assertEquals(0, modelCount());
        assertTrue(texts(AppRun.shown(activity).requireView()).contains("Could not load the list. Tap for details."));
    }

    /**
     * A search shows each kind; "show all" lists the kind and pages on; a tapped artist
     * opens its albums, an album or a playlist its tracks, and a tapped track plays.
     */
    @Test
    public void searchShowsEachKindShowAllPagesAndTapsOpenOrPlay() {
        start(true);
        open("Yandex: search");
        search("lumen");
        // Section indexes follow the search screen's order: 0 tracks, 1 artists, 2 albums, 3
        // playlists.
        assertEquals(Arrays.asList("Slow Orbit", "Glass Horizon", "Weightless"), titles(section(0)));
        assertEquals(Arrays.asList("Lumen Drift"), titles(section(1)));
        assertEquals(Arrays.asList("Slow Orbit", "Tidewater", "Night Ferry"), titles(section(2)));

        // The full track list shows a first page of 10 rows; scrolling to its end loads the rest,
        // for 12 in all.
        showAll(0);
        assertEquals(10, modelCount());
        scrollToEnd();
        assertTrue(AppRun.waitFor(() -> modelCount() == 12, 5000));
        back();

        // Artists' "show all": tapping artist 0 opens its albums, and tapping album 2 opens that
        // album's 4 rows under its title.
        showAll(1);
        tap(list(), 0);
        assertTrue(AppRun.shown(activity) instanceof YandexArtistAlbumsFragment);
        assertEquals(Arrays.asList("Slow Orbit", "Tidewater", "Night Ferry"), titles(list()));
        tap(list(), 2);
        assertTrue(AppRun.shown(activity) instanceof YandexAlbumTracksFragment);
        assertEquals("Night Ferry", activity.getTitle().toString());
        assertEquals(4, list().getAdapter().getItemCount());
        // The three backs leave the album, the artist's albums and the artists list, in that
        // order, returning to the search results.
        back();
        back();
        back();

        // An album row in the brief results opens directly, with no "show all" step.
        tap(section(2), 1);
        assertEquals("Tidewater", activity.getTitle().toString());
        assertEquals(Arrays.asList("Tidewater", "Salt Lines", "Low Tide Choir", "Drift Home"), titles(list()));
        back();

        // play pauses the track once it starts, so the later steps do not wait on a busy looper.
        assertEquals("Weightless", play(section(0), 2).getTitle());

        // A second query replaces the sections; "jazz" fills the playlists section, whose heading
        // must also be visible.
        search("jazz");
        assertEquals(Arrays.asList("Late Night Jazz"), titles(section(3)));
        assertTrue(AppRun.findText(AppRun.shown(activity).requireView(), "Playlists").isShown());
        showAll(3);
        tap(list(), 0);
        assertTrue(AppRun.shown(activity) instanceof YandexPlaylistTracksFragment);
        assertEquals(Arrays.asList("Brass Weather", "Long Way Round", "Copper Blues", "Signal Garden"), titles(list()));
    }

    /**
     * The user's tracks (paged), albums, artists and playlists, each opening its contents,
     * the history and the recommended playlists.
     */
    @Test
    public void myScreensShowTheLibraryHistoryAndRecommendations() {
        start(true);
        open("Yandex: my tracks");
        // The first page holds 10 tracks; the second brings the total to 12.
        assertEquals("Tidewater", titles(list()).get(0));
        assertEquals(10, modelCount());
        scrollToEnd();
        assertTrue(AppRun.waitFor(() -> modelCount() == 12, 5000));

        // Each drawer entry replaces the shown screen, so no back step is needed between them.
        open("Yandex: my albums");
        assertEquals(Arrays.asList("Tidewater", "Brass Weather"), titles(list()));
        tap(list(), 1);
        assertEquals(Arrays.asList("Brass Weather", "Long Way Round", "Copper Blues"), titles(list()));

        open("Yandex: my artists");
        assertEquals(Arrays.asList("Ola Verne", "Nadia Kest"), titles(list()));
        tap(list(), 0);
        assertEquals(Arrays.asList("Paper Moons", "Northern Window"), titles(list()));

        open("Yandex: my playlists");
        assertEquals(Arrays.asList("Road Trip Mix", "Late Night Jazz"), titles(list()));
        tap(list(), 0);
        assertEquals(Arrays.asList("Kettle Song", "Salt Lines", "Brass Weather", "Harbor Lights Waltz"), titles(list()));

        open("Yandex: history");
        assertEquals(Arrays.asList("Tidewater", "Paper Moons", "Brass Weather", "Slow Orbit", "Signal Garden"), titles(list()));

        open("Yandex: recommendations");
        assertEquals(Arrays.asList("Morning Tide", "Focus Flow", "Acoustic Evenings"), titles(list()));
        tap(list(), 1);
        assertEquals("Focus Flow", activity.getTitle().toString());
        assertEquals(5, list().getAdapter().getItemCount());
    }

    /**
     * A further page of my tracks that fails (the server gone) ends paging: the footer goes
     * instead of loading for ever.
     */
    @Test
    public void myTracksPageThatFailsEndsPaging() {
        start(true);
        open("Yandex: my tracks");
        // 11 items are 10 track rows plus the paging footer.
        assertEquals(11, list().getAdapter().getItemCount());
        // Points the API at a server that does not answer, so the next page request fails.
        YandexMusicApi.setBaseUrl(AppRun.goneServerUrl());
        scrollToEnd();
        // 10 items means the footer was removed and no rows were added.
        assertTrue(AppRun.waitFor(() -> list().getAdapter().getItemCount() == 10, 5000));
    }

    /**
     * Each kind is added from the search and then shows in its "my" screen, where it is
     * removed again; a track's menu opens its album and artist, copies its link and shows lyrics.
     */
    @Test
    public void rowMenusAddAndRemoveOpenCopyAndShowLyrics() {
        start(true);
        open("Yandex: search");
        search("lumen");
        // The track in row 2 is not yet in the library, so its menu may offer only "Add to my
        // music".
        openMenu(section(0), 2);
        assertNull(AppRun.findTextInWindows(activity, "Remove from my music"));
        AppRun.tapPopupItem("Add to my music");
        // Settling lets the add request finish and its toast appear before the toast is read.
        AppRun.settle();
        assertEquals("Lumen Drift - Weightless added to the library", ShadowToast.getTextOfLatestToast());
        openMenu(section(0), 2);
        assertNull(AppRun.findTextInWindows(activity, "Add to my music"));
        AppRun.tapPopupItem("Remove from my music");
        AppRun.settle();
        assertEquals("Lumen Drift - Weightless removed from the library", ShadowToast.getTextOfLatestToast());
        // Adds the track again so that "my tracks" later shows it first.
        menu(section(0), 2, "Add to my music");
        // Artist and album rows confirm with "Added <title>", unlike track rows, which name artist
        // and track.
        menu(section(1), 0, "Add to my music");
        assertEquals("Added Lumen Drift", ShadowToast.getTextOfLatestToast());
        menu(section(2), 0, "Add to my music");
        assertEquals("Added Slow Orbit", ShadowToast.getTextOfLatestToast());

        menu(section(0), 0, "Lyrics");
        // The lyrics dialog appears only after a request, so its showing is polled with a 5000 ms
        // limit.
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Round and round the quiet light\nslow orbit through the night"));
        // Dismissed so the next menu is not opened under the dialog.
        ShadowDialog.getLatestDialog().dismiss();
        menu(section(0), 0, "Copy the link");
        assertEquals("https://music.yandex.com/album/21/track/101", clip());
        menu(section(0), 1, "Open album");
        // Album and artist open as screens titled with their name; back returns to the search
        // results.
        assertEquals("Slow Orbit", activity.getTitle().toString());
        back();
        menu(section(0), 1, "Open artist");
        assertEquals("Lumen Drift", activity.getTitle().toString());
        back();

        search("jazz");
        menu(section(3), 0, "Add to my music");
        assertEquals("Added Late Night Jazz", ShadowToast.getTextOfLatestToast());

        open("Yandex: my tracks");
        // The track added last is listed first.
        assertEquals("Weightless", titles(list()).get(0));
        menu(list(), 0, "Remove from my music");
        assertEquals("Lumen Drift - Weightless removed from the library", ShadowToast.getTextOfLatestToast());
        // Reopening the entry reloads the list, showing that the removal reached the server and is
        // not just a changed row.
        open("Yandex: my tracks");
        assertFalse(titles(list()).contains("Weightless"));

        open("Yandex: my albums");
        assertEquals("Slow Orbit", titles(list()).get(0));
        menu(list(), 0, "Remove from my music");
        assertEquals("Removed Slow Orbit", ShadowToast.getTextOfLatestToast());
        open("Yandex: my albums");
        assertFalse(titles(list()).contains("Slow Orbit"));

        open("Yandex: my artists");
        assertEquals("Lumen Drift", titles(list()).get(0));
        menu(list(), 0, "Remove from my music");
        assertEquals("Removed Lumen Drift", ShadowToast.getTextOfLatestToast());
        open("Yandex: my artists");
        assertFalse(titles(list()).contains("Lumen Drift"));

        open("Yandex: my playlists");
        // Located by title rather than by a fixed row.
        int row = titles(list()).indexOf("Late Night Jazz");
        menu(list(), row, "Remove from my music");
        assertEquals("Removed Late Night Jazz", ShadowToast.getTextOfLatestToast());
        open("Yandex: my playlists");
        assertEquals(Arrays.asList("Road Trip Mix"), titles(list()));
    }

    /**
     * A tapped row plays its list from there; the track's mp3 address comes from the
     * service, which then puts the track first in the history.
     */
    @Test
    public void tappedRowPlaysItsListThroughTheResolvedAddress() {
        start(true);
        open("Yandex: my playlists");
        // Row 1 of my playlists is "Late Night Jazz", whose four tracks make up the queue; row 2
        // of it is "Copper Blues".
        tap(list(), 1);
        BaseTrack track = play(list(), 2);
        assertEquals("Copper Blues", track.getTitle());
        assertEquals(4, MurglarApplication.getMusicProvider().getCurrentQueue().size());
        // Resolved when it began to play: the address comes back at once.
        String[] address = new String[1];
        track.getDownloadUrl(activity, (e, url) -> address[0] = url);
        // The resolved address is the server's base URL plus the audio path.
        assertEquals(server.getBaseUrl() + "/audio/tone-c.mp3", address[0]);

        open("Yandex: history");
        // Playing the track moved it to the top of the history.
        assertEquals("Copper Blues", titles(list()).get(0));
    }

    // ---- what a user does ----

    private void open(String drawerEntry) {
        // Relaid out so rows of the newly opened screen can be looked up.
        run.openDrawerEntry(activity, drawerEntry);
        layout();
    }

    private void back() {
        activity.onBackPressed();
        AppRun.settle();
        layout();
    }

    private void search(String query) {
        AppRun.typeSearch(activity, query, true);
        AppRun.settle();
        layout();
    }

    /**
     * The section is scrolled into view and laid out first; otherwise its view holder is not bound
     * and the lookup returns null.
     */
    private void showAll(int section) {
        RecyclerView sections = AppRun.shown(activity).requireView().findViewById(R.id.recycler);
        sections.scrollToPosition(section);
        layout();
        sections.findViewHolderForAdapterPosition(section).itemView.findViewById(R.id.view_all_button).performClick();
        AppRun.settle();
        layout();
    }

    private void tap(RecyclerView list, int row) {
        list.scrollToPosition(row);
        layout();
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        AppRun.settle();
        layout();
    }

    /** Scrolls a paged list to its end, which asks for the next page. */
    private void scrollToEnd() {
        // Brings the last item into view, then drags 10000 px further, past the end, so the list
        // asks for its next page; with 11 items that starts at position 10, the footer.
        list().scrollToPosition(list().getAdapter().getItemCount() - 1);
        layout();
        list().scrollBy(0, 10000);
        AppRun.settle();
        layout();
    }

    /** Opens a row's menu; album and playlist rows open it from the download button. */
    private void openMenu(RecyclerView list, int row) {
        list.scrollToPosition(row);
        layout();
        // Only scrolled and laid out, not settled: the popup is left open for the caller to tap an
        // item.
        AppRun.openRowMenu(list.findViewHolderForAdapterPosition(row).itemView);
    }

    private void menu(RecyclerView list, int row, String title) {
        openMenu(list, row);
        AppRun.tapPopupItem(title);
        AppRun.settle();
        layout();
    }

    /**
     * Taps a track, waits until the player plays it, then pauses it (its position updates, each
     * with the cover, would keep the looper busy), and returns the track.
     */
    private BaseTrack play(RecyclerView list, int row) {
        list.scrollToPosition(row);
        layout();
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The main looper is stepped one task at a time, and the thread yields between checks,
        // until the service reports playing or 10000 ms pass.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (run.service.get().getPlaybackState() != PlaybackStateCompat.STATE_PLAYING && System.currentTimeMillis() < end) {
            if (!looper.isIdle()) {
                looper.runOneTask();
            }
            Thread.yield();
        }
        // Repeated after the loop so that a timeout fails here, naming the state actually reached.
        assertEquals(PlaybackStateCompat.STATE_PLAYING, run.service.get().getPlaybackState());
        // Pausing through the media controller stops the position updates before the looper is
        // idled.
        MediaControllerCompat.getMediaController(activity).getTransportControls().pause();
        AppRun.idle();
        // The provider's current track is the one just started, since the state was PLAYING.
        return MurglarApplication.getMusicProvider().getCurrentTrack();
    }

    // ---- what is on the screen ----

    private androidx.preference.Preference preference(String key) {
        // Only valid while a PreferenceFragmentCompat is shown; any other fragment makes the cast
        // fail.
        return ((PreferenceFragmentCompat) AppRun.shown(activity)).findPreference(key);
    }

    private RecyclerView list() {
        // Used on single-list screens; the search screen uses R.id.recycler with nested lists,
        // read through section.
        return AppRun.shown(activity).requireView().findViewById(R.id.recycler_view);
    }

    /** The rows of a list, without the paging footer. */
    private int modelCount() {
        int count = 0;
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            // Items of the footer's view type (R.id.progress_item_id) are skipped: 11 items with a
            // footer give 10.
            count += list().getAdapter().getItemViewType(i) == R.id.progress_item_id ? 0 : 1;
        }
        return count;
    }

    /** The list in one section of the search screen (tracks, artists, albums, playlists). */
    private RecyclerView section(int section) {
        // Scrolled and laid out first, so that the section's view holder exists before its nested
        // list is read.
        RecyclerView sections = AppRun.shown(activity).requireView().findViewById(R.id.recycler);
        sections.scrollToPosition(section);
        layout();
        return sections.findViewHolderForAdapterPosition(section).itemView.findViewById(R.id.brief_search_result_recycler_view);
    }

    /** The title of each row: a track's, album's, artist's or playlist's. */
    private List<String> titles(RecyclerView list) {
        // Rows that are not track, playlist or artist items, such as the paging footer, add no
        // title, so the result can be shorter than the item count.
        FastAdapter<?> adapter = (FastAdapter<?>) list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            IItem item = adapter.getItem(i);
            if (item instanceof BaseTrackItem) {
                titles.add(((BaseTrackItem<?>) item).getTrack().getTitle());
            } else if (item instanceof BasePlaylistItem) {
                titles.add(((BasePlaylistItem<?>) item).getPlaylist().getTitle());
            } else if (item instanceof BaseArtistItem) {
                titles.add(((BaseArtistItem<?>) item).getArtist().getName());
            }
        }
        return titles;
    }

    /**
     * Walks the view tree depth first, collecting non-empty text only from TextViews that are
     * themselves VISIBLE; the visibility of parent views is not checked.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private String clip() {
        // Reads the text of the first item of the current clip, where "Copy the link" puts the
        // track's address.
        return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private void layout() {
        // Idling first runs the pending fragment and adapter work, so the pass below lays out its
        // result.
        AppRun.idle();
        View root = activity.getWindow().getDecorView();
        // Measures the decor view at exactly its current size, then lays it out, so RecyclerViews
        // bind the rows at their scrolled positions.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
    }
}
