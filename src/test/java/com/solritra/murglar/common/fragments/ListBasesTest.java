/*
 * Exercises what list screens share, through the running app. Each test starts the app logged in
 * to a service and opens one of its track lists, then drives long-press selection, the search box,
 * scroll paging or the row menu. It then checks the adapters, row views, clipboard, cache state
 * and saved files. The looper is paused, so every step is followed by an explicit frame, idle or
 * settle call before its result is read.
 */
package com.solritra.murglar.common.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import com.solritra.murglar.AppRun;
import com.solritra.murglar.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.cache.TrackCacheManager;
import stubserver.StubServer;

/**
 * What every list screen gets from the list bases, run on the screens of a service.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ListBasesTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own server, and the app run
     * helper is bound to it.
     */
    private final StubServer server = StubServer.start(0);
    private final AppRun run = new AppRun(server);

    /**
     * Stops this test's server after each test, whatever the outcome.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Starts the app from its launcher logged in to the given service with the named drawer entry
     * open, then returns the list fragment that ends up shown.
     */
    private BaseListFragment<?, ?> open(String login, String entry) {
        run.startFromLauncher(true, login, entry);
        return CachedTracksFragmentTest.shown(run);
    }

    /**
     * A frame is laid out first so the row exists as a child. After the long press, idling lets
     * the selection start before the action mode is read back, and that action mode holds the
     * selection title and menu.
     */
    private static ActionMode longPress(BaseListFragment<?, ?> list, String title) {
        AppRun.frame();
        AppRun.row(list.recyclerView, title).performLongClick();
        AppRun.idle();
        return list.actionModeHelper.getActionMode();
    }

    /**
     * Only FULLY_CACHED counts, so a partly cached track reads as not cached. The cast requires a
     * track list.
     */
    private static boolean cached(BaseListFragment<?, ?> list, int position) {
        return TrackCacheManager.getCacheState(((BaseTracksListFragment<?, ?>) list).modelAdapter.getAdapterItem(position).getTrack())
                == TrackCacheManager.CacheState.FULLY_CACHED;
    }

    @Test
    public void multiSelectActionsWorkOnTheSelectedTracks() {
        BaseListFragment<?, ?> list = open("vk", "VK: my tracks");

        ActionMode mode = longPress(list, "Quiet Engines");
        // The title reads selected/total: one of the four rows.
        assertEquals("1/4", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals("4/4", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.action_get_bitrate, 0);
        // Settling lets the bitrate requests finish before the row text is read.
        AppRun.settle();
        TextView size = AppRun.row(list.recyclerView, "Harbour Lights").findViewById(R.id.file_size_and_bitrate_text_view);
        assertFalse(size.getText().toString().isEmpty());

        // Each long press starts a fresh selection of just that row; "Low Tide" sits at position
        // 2. Caching runs in the background, so the test waits up to 10 s, while decaching is
        // checked at once.
        longPress(list, "Low Tide").getMenu().performIdentifierAction(R.id.action_cache_selected, 0);
        assertTrue(AppRun.waitFor(() -> cached(list, 2), 10000));
        longPress(list, "Low Tide").getMenu().performIdentifierAction(R.id.action_decache_selected, 0);
        assertFalse(cached(list, 2));

        longPress(list, "Seventh Floor").getMenu().performIdentifierAction(R.id.action_download_selected, 0);
        // The download lands in the public Music folder, named "artist - title.mp3".
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Kira Sand - Seventh Floor.mp3");
        DownloadsTest.awaitFinished(run, "Kira Sand - Seventh Floor");
        assertTrue(saved.exists());
    }

    @Test
    public void theSearchBoxFiltersTheShownList() {
        BaseListFragment<?, ?> list = open("vk", "VK: my tracks");
        // Typing "tide" leaves only "Low Tide", so the count drops from 4 to 1.
        MenuItem search = AppRun.typeSearch(run.activity, "tide", false);
        assertTrue(AppRun.waitFor(() -> list.modelAdapter.getAdapterItemCount() == 1, 5000));
        assertNotNull(AppRun.findText(list.recyclerView, "Low Tide"));

        // Collapsing the search clears the filter, and all four rows come back.
        search.collapseActionView();
        assertTrue(AppRun.waitFor(() -> list.modelAdapter.getAdapterItemCount() == 4, 5000));
    }

    /** Yandex pages the user's tracks by ten; the stand-in's user likes twelve. */
    @Test
    public void theNextPageLoadsOnScrollUntilAnEmptyPage() {
        BaseListFragment<?, ?> list = open("yandex", "Yandex: my tracks");
        // The first scroll loads the second page: 10 + 2 = 12 rows. The second scroll asks for a
        // third page, which comes back empty and ends paging.
        list.recyclerView.scrollBy(0, 100000);
        AppRun.settle();
        list.recyclerView.scrollBy(0, 100000);
        AppRun.settle();
        assertEquals(12, list.modelAdapter.getAdapterItemCount());
        // The progress adapter holds the loading row; zero means no more loading is pending.
        assertEquals(0, list.progressAdapter.getAdapterItemCount());
    }

    @Test
    public void theRowMenuCopiesLinksShowsSizeAndLyrics() {
        BaseListFragment<?, ?> list = open("vk", "VK: my tracks");
        // The same row view is reused for all four menu actions.
        View row = AppRun.row(list.recyclerView, "Seventh Floor");
        ClipboardManager clipboard = (ClipboardManager) run.app.getSystemService(Context.CLIPBOARD_SERVICE);

        row.findViewById(R.id.menu_image_button).performClick();
        AppRun.tapPopupItem("Copy the link");
        // The page link is built from the track's ids without a request. The file link that
        // follows needs one, hence the settle, and points at this test's server.
        assertEquals("https://vk.com/audio1001_202", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        row.findViewById(R.id.menu_image_button).performClick();
        AppRun.tapPopupItem("Copy the file link");
        AppRun.settle();
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith(server.getBaseUrl()));

        row.findViewById(R.id.menu_image_button).performClick();
        AppRun.tapPopupItem("Size and bitrate");
        AppRun.settle();
        assertFalse(((TextView) row.findViewById(R.id.file_size_and_bitrate_text_view)).getText().toString().isEmpty());

        row.findViewById(R.id.menu_image_button).performClick();
        AppRun.tapPopupItem("Lyrics");
        AppRun.settle();
        // Lyrics are shown in a dialog's standard message view.
        TextView lyrics = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(lyrics.getText().toString().startsWith("Seventh floor and the lift is broken"));
    }
}
