/*
 * Checks caching from a service's track list end to end. It caches by the row's popup menu and by
 * the multi-select bar, checks the toast shown when a fetch fails, then opens the Cached tracks
 * screen to see the files listed and decache one. Rows are addressed by child index, and their
 * tracks are read back from the fast adapter. The helpers wait up to ten seconds for a track to
 * become fully cached.
 */
package com.solritra.murglar.common.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.solritra.murglar.AppRun;
import com.solritra.murglar.R;
import com.solritra.murglar.common.activities.MusicActivity;
import com.solritra.murglar.common.library.BaseTrack;
import com.solritra.murglar.common.views.BaseTrackItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.cache.TrackCacheManager;
import app.config.AppConfig;
import stubserver.StubServer;

/**
 * The qualifier gives a 411×860 dp screen, tall enough that rows 0 to 3 are all laid out as
 * children at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h860dp")
public class TrackCacheScreensTest {

    private static BaseTrack track(BaseListFragment<?, ?> fragment, int position) {
        // The cast throws if the item at that position is not a track row.
        return ((BaseTrackItem<?>) fragment.fastAdapter.getItem(position)).getTrack();
    }

    private static boolean cached(BaseTrack track) {
        // Polls for up to 10 s and returns false if the track is still not fully cached by then.
        return AppRun.waitFor(() -> TrackCacheManager.getCacheState(track) == TrackCacheManager.CacheState.FULLY_CACHED, 10000);
    }

    /**
     * Picks the entry of the row menu that is open, as a tap on it does.
     */
    private static void pickMenuEntry(String title) {
        // The row menu is the latest popup window, and its content is a ListView whose entries are
        // matched by their text. If no entry matches, an AssertionError is thrown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView entries = (ListView) popup.getContentView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (title.equals(entries.getAdapter().getItem(i).toString())) {
                entries.performItemClick(null, i, entries.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    /**
     * The row menu and the multi-select bar cache tracks as tagged files in the cache folder; the
     * Cached tracks screen lists them, and removes them from the cache.
     */
    @Test
    public void tracksAreCachedFromTheListsAndListedAsCached() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            AppRun run = new AppRun(server);
            MusicActivity activity = run.startMain("vk", "VK: my tracks");
            BaseListFragment<?, ?> fragment = (BaseListFragment<?, ?>) AppRun.shown(activity);
            RecyclerView list = fragment.recyclerView;

            // Opens the row menu on the second row, position 1.
            list.getChildAt(1).findViewById(R.id.menu_image_button).performClick();
            AppRun.idle();
            pickMenuEntry(activity.getString(R.string.vk_menu_cache));
            assertTrue(cached(track(fragment, 1)));
            // A cached file is named "tag (vk-mediaId).mp3" in the cache folder; the removal check
            // below uses the same pattern.
            assertTrue(new File(AppConfig.getCacheDirPath(), "Kira Sand - Seventh Floor (vk-202_1001).mp3").exists());

            // The long press starts a selection with row 2, and a click on row 3 adds it while the
            // bar is open.
            list.getChildAt(2).performLongClick();
            // The selection redraws the rows.
            AppRun.runFor(300);
            list.getChildAt(3).performClick();
            fragment.actionModeHelper.getActionMode().getMenu().performIdentifierAction(R.id.action_cache_selected, 0);
            assertTrue(cached(track(fragment, 2)));
            assertTrue(cached(track(fragment, 3)));

            // A track that cannot be fetched: the toast names it and the error.
            list.getChildAt(0).performLongClick();
            AppRun.runFor(300);
            // With the server stopped, caching row 0 cannot connect, and the toast names the track
            // and the exception.
            server.stop();
            fragment.actionModeHelper.getActionMode().getMenu().performIdentifierAction(R.id.action_cache_selected, 0);
            assertTrue(AppRun.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                    .startsWith("Could not cache Quiet Engines: java.net.ConnectException"), 10000));

            run.openDrawerEntry(activity, "Cached tracks");
            CachedTracksFragment cachedScreen = (CachedTracksFragment) AppRun.shown(activity);
            // Three tracks are listed: rows 1, 2 and 3. Row 0 failed.
            assertEquals(3, cachedScreen.fastAdapter.getItemCount());
            // The rows are laid out on the next frames.
            AppRun.runFor(500);
            assertTrue(AppRun.findText(cachedScreen.recyclerView, "Seventh Floor") != null);

            BaseTrack removed = track(cachedScreen, 0);
            cachedScreen.recyclerView.getChildAt(0).performLongClick();
            AppRun.runFor(300);
            cachedScreen.actionModeHelper.getActionMode().getMenu().performIdentifierAction(R.id.action_decache_selected, 0);
            AppRun.idle();
            assertEquals(TrackCacheManager.CacheState.NOT_CACHED, TrackCacheManager.getCacheState(removed));
            // Decaching deletes the tagged file as well, so the cached count drops from 3 to 2.
            assertFalse(new File(AppConfig.getCacheDirPath(), removed.getTag() + " (vk-" + removed.getMediaId() + ").mp3").exists());
            assertEquals(2, TrackCacheManager.getCachedTracks().size());
        } finally {
            server.stop();
        }
    }
}
