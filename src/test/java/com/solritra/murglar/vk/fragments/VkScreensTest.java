package com.solritra.murglar.vk.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.kennyc.view.MultiStateView;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IModelItem;
import com.solritra.murglar.AppRun;
import com.solritra.murglar.R;
import com.solritra.murglar.common.activities.MusicActivity;
import com.solritra.murglar.common.app.MurglarApplication;
import com.solritra.murglar.common.library.BasePlaylist;
import com.solritra.murglar.common.library.BaseTrack;
import com.solritra.murglar.common.library.GroupVk;
import com.solritra.murglar.common.library.UserVk;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import prefs.Prefs;
import stubserver.StubServer;

/**
 * Every VK screen as the user reaches it from the main screen's drawer, against the stand-in
 * server's "vk" data (user 1001 signs in; friend 1002; group 2001).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VkScreensTest {
    private static StubServer server;
    private AppRun run;
    private MusicActivity activity;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startApp() {
        run = new AppRun(server);
        AlertDialog agreement = run.launch();
        agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        activity = run.main();
    }

    /**
     * The VK entry of the settings signs in through the web view and shows who is signed
     * in; signing out (also before any request, with Ion's cookie store still unset) turns the
     * summary back and the lists into their error state.
     */
    @Test
    public void signInAndOutFromSettings() {
        PreferenceFragmentCompat vk = openVkSettings();
        assertEquals("Not signed in to VK", vk.findPreference("login_vk").getSummary().toString());
        signOut(vk);

        vk.findPreference("login_vk").performClick();
        assertTrue(AppRun.waitFor(() -> "Signed in as 1001".equals(String.valueOf(vk.findPreference("login_vk").getSummary())), 10000));
        open("VK: my tracks");
        assertEquals(Arrays.asList("Quiet Engines", "Seventh Floor", "Low Tide", "Harbour Lights"), names());

        PreferenceFragmentCompat again = openVkSettings();
        signOut(again);
        assertEquals("Not signed in to VK", again.findPreference("login_vk").getSummary().toString());
        open("VK: my tracks");
        assertTrue(shows(MultiStateView.VIEW_STATE_ERROR));
    }

    /**
     * The toolbar's search box searches after typing stops; a second page comes on scrolling;
     * a search that finds nothing shows the empty state.
     */
    @Test
    public void searchTracks() {
        signIn();
        open("VK: search");
        search("lumen");
        assertEquals(Arrays.asList("Slow Orbit", "Glass Garden", "Low Tide"), names());

        // 11 found, 10 a page, the claimed "Amber Street" dropped
        search("e");
        assertEquals(9, names().size());
        scrollToEnd();
        assertEquals(10, names().size());
        assertEquals("Evening Tram", names().get(9));

        search("no such song");
        assertTrue(shows(MultiStateView.VIEW_STATE_EMPTY));
    }

    /**
     * A further page of results that fails (the server gone) ends paging: the footer goes
     * instead of loading for ever.
     */
    @Test
    public void searchPageThatFailsEndsPaging() {
        signIn();
        open("VK: search");
        search("e");
        assertEquals(10, list().getAdapter().getItemCount());
        serverGone();
        scrollToEnd();
        assertEquals(9, list().getAdapter().getItemCount());
    }

    /**
     * My tracks, my wall's tracks, my playlists and a playlist's tracks.
     */
    @Test
    public void myTracksWallAndPlaylists() {
        signIn();
        open("VK: my tracks");
        assertEquals(Arrays.asList("Quiet Engines", "Seventh Floor", "Low Tide", "Harbour Lights"), names());
        open("VK: my wall");
        assertEquals(Arrays.asList("Paper Moons", "Low Tide", "Harbour Lights"), names());
        open("VK: my playlists");
        assertEquals(Arrays.asList("Morning Run", "Rainy Sunday"), names());
        tapRow(0);
        assertEquals("Morning Run", activity.getTitle().toString());
        assertEquals(Arrays.asList("Quiet Engines", "Slow Orbit", "Paper Moons", "Brass Weather"), names());
    }

    /**
     * A friend's and a group's tracks, playlists (then tracks) and wall.
     */
    @Test
    public void friendsAndGroups() {
        signIn();
        open("VK: friends");
        assertEquals(Arrays.asList("Timur Belan"), names());
        tapRow(0);
        assertEquals("Timur Belan", activity.getTitle().toString());
        tap(R.id.tracks);
        assertEquals("Audio of Timur Belan", activity.getTitle().toString());
        assertEquals(Arrays.asList("Brass Weather", "Salt Air", "Evening Tram"), names());
        back();
        tap(R.id.playlists);
        assertEquals(Arrays.asList("Rehearsal Picks"), names());
        tapRow(0);
        assertEquals(Arrays.asList("Brass Weather", "Winter Signal", "Salt Air"), names());
        back();
        back();
        tap(R.id.wall);
        assertEquals(Arrays.asList("Brass Weather"), names());

        open("VK: groups");
        assertEquals(Arrays.asList("Night Ferry Records"), names());
        tapRow(0);
        tap(R.id.tracks);
        // the claimed "Amber Street" is dropped
        assertEquals(Arrays.asList("Slow Orbit", "Glass Garden", "Paper Moons", "Winter Signal"), names());
        back();
        tap(R.id.playlists);
        assertEquals(Arrays.asList("Night Ferry Sampler 2024"), names());
        tapRow(0);
        assertEquals(4, names().size());
        back();
        back();
        tap(R.id.wall);
        // the wall's audio from the first post that is not pinned
        assertEquals(Arrays.asList("Winter Signal", "Paper Moons", "Glass Garden"), names());
    }

    /**
     * The recommendations hub's four lists; the popular list pages.
     */
    @Test
    public void recommendationsHub() {
        signIn();
        open("VK: recommendations");
        tap(R.id.recommendations);
        assertEquals(Arrays.asList("Glass Garden", "Brass Weather", "Paper Moons", "Salt Air", "Winter Signal"), names());
        back();
        tap(R.id.popular);
        assertEquals(9, names().size());
        scrollToEnd();
        assertEquals(10, names().size());
        back();
        tap(R.id.novelties);
        assertEquals(Arrays.asList("Winter Signal", "Evening Tram", "Paper Moons", "Harbour Lights", "Salt Air", "Glass Garden"), names());
        back();
        tap(R.id.history);
        assertEquals(Arrays.asList("Salt Air", "Slow Orbit", "Seventh Floor", "Winter Signal", "Evening Tram", "Quiet Engines"), names());
    }

    /**
     * A further page of the popular list that fails (the server gone) ends paging: the
     * footer goes instead of loading for ever.
     */
    @Test
    public void popularPageThatFailsEndsPaging() {
        signIn();
        open("VK: recommendations");
        tap(R.id.popular);
        assertEquals(10, list().getAdapter().getItemCount());
        serverGone();
        scrollToEnd();
        assertEquals(9, list().getAdapter().getItemCount());
    }

    /**
     * A track row's menu: add to and remove from my tracks (with the toast of each outcome),
     * copy the link, the lyrics.
     */
    @Test
    public void trackRowMenu() {
        signIn();
        String base = Prefs.getVkBaseUrl();
        String gone = AppRun.goneServerUrl();

        open("VK: search");
        search("paper");
        menu(0, "Add to my tracks");
        assertEquals("Ola Verne - Paper Moons added to the library", ShadowToast.getTextOfLatestToast());
        Prefs.setVkBaseUrl(gone);
        menu(0, "Add to my tracks");
        assertEquals("Could not add Ola Verne - Paper Moons", ShadowToast.getTextOfLatestToast());
        Prefs.setVkBaseUrl(base);

        menu(0, "Copy the link");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://vk.com/audio-2001_103", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        menu(0, "Lyrics");
        AlertDialog lyrics = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) lyrics.findViewById(android.R.id.message)).getText().toString().startsWith("Paper moons above the station\n"));
        lyrics.dismiss();

        open("VK: my tracks");
        assertEquals(Arrays.asList("Paper Moons", "Quiet Engines", "Seventh Floor", "Low Tide", "Harbour Lights"), names());
        Prefs.setVkBaseUrl(gone);
        menu(0, "Remove from my tracks");
        assertEquals("Could not remove Ola Verne - Paper Moons", ShadowToast.getTextOfLatestToast());
        Prefs.setVkBaseUrl(base);
        menu(0, "Remove from my tracks");
        assertEquals("Ola Verne - Paper Moons removed from the library", ShadowToast.getTextOfLatestToast());
        open("VK: my tracks");
        assertEquals(Arrays.asList("Quiet Engines", "Seventh Floor", "Low Tide", "Harbour Lights"), names());
    }

    /**
     * A tap on a row plays the list from there; the lists carry no stream URL, so it is
     * resolved through VkApi (OAuth token, audio.getById).
     */
    @Test
    public void tapPlaysTheTrack() {
        signIn();
        open("VK: my tracks");
        // a row without a cover: Robolectric's bitmaps in the session's metadata are slow to copy
        tapRow(3);

        assertTrue(AppRun.waitFor(() -> run.service.get().getPlaybackState() == PlaybackStateCompat.STATE_PLAYING, 10000));
        BaseTrack playing = MurglarApplication.getMusicProvider().getCurrentTrack();
        assertEquals("Harbour Lights", playing.getTitle());
        assertEquals(server.getBaseUrl() + "/audio/tone-a.mp3", playing.getDownloadUrl());
    }

    private void signIn() {
        assertTrue(run.login(activity, "vk"));
    }

    private void open(String title) {
        run.openDrawerEntry(activity, title);
    }

    private PreferenceFragmentCompat openVkSettings() {
        open("Settings");
        AppRun.openPreference(activity, "screen_sources");
        return AppRun.openPreference(activity, "screen_vk");
    }

    private static void signOut(PreferenceFragmentCompat vk) {
        vk.findPreference("reset_auth_data_vk").performClick();
        AppRun.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    private static void serverGone() {
        Prefs.setVkBaseUrl(AppRun.goneServerUrl());
    }

    private void search(String query) {
        AppRun.typeSearch(activity, query, false);
        // typing stops for 700 ms before the search starts
        AppRun.waitFor(() -> false, 2500);
    }

    private RecyclerView list() {
        return AppRun.shown(activity).getView().findViewById(R.id.recycler_view);
    }

    private boolean shows(int state) {
        View view = ((MultiStateView) AppRun.shown(activity).getView().findViewById(R.id.multistate_view)).getView(state);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * The rows of the current list: a track's or playlist's title, a friend's or group's name.
     */
    private List<String> names() {
        FastAdapter<?> adapter = (FastAdapter<?>) list().getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (!(adapter.getItem(i) instanceof IModelItem)) {
                // the footer shown while more pages may come
                continue;
            }
            Object model = ((IModelItem<?, ?, ?>) adapter.getItem(i)).getModel();
            if (model instanceof BaseTrack) {
                names.add(((BaseTrack) model).getTitle());
            } else if (model instanceof BasePlaylist) {
                names.add(((BasePlaylist<?>) model).getTitle());
            } else if (model instanceof UserVk) {
                names.add(((UserVk) model).getName());
            } else if (model instanceof GroupVk) {
                names.add(((GroupVk) model).getName());
            }
        }
        return names;
    }

    private void tapRow(int position) {
        RecyclerView list = list();
        list.scrollToPosition(position);
        AppRun.idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppRun.settle();
    }

    private void scrollToEnd() {
        RecyclerView list = list();
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppRun.settle();
    }

    private void tap(int id) {
        AppRun.shown(activity).getView().findViewById(id).performClick();
        AppRun.settle();
    }

    private void back() {
        activity.onBackPressed();
        AppRun.idle();
    }

    /**
     * Opens the row's menu and picks the entry with the given title.
     */
    private void menu(int position, String title) {
        AppRun.openRowMenu(list().findViewHolderForAdapterPosition(position).itemView);
        AppRun.tapPopupItem(title);
        AppRun.settle();
    }
}
