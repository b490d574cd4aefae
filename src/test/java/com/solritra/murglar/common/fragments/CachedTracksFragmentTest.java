/*
 * An end-to-end test, run with the looper paused, of the cached-tracks screen. The screen starts
 * empty; a track saved to the cache from its row's menu in the "vk" list then appears there as a
 * VkTrackItem; removing it through multi-select and a refresh empties the screen again. shown()
 * casts the fragment AppRun reports as displayed, and DownloadsTest reuses it.
 */
package com.solritra.murglar.common.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.kennyc.view.MultiStateView;
import com.solritra.murglar.AppRun;
import com.solritra.murglar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import app.ui.VkTrackItem;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CachedTracksFragmentTest {

    static BaseListFragment<?, ?> shown(AppRun run) {
        // Throws ClassCastException if the shown fragment is not a BaseListFragment.
        return (BaseListFragment<?, ?>) AppRun.shown(run.activity);
    }

    @Test
    public void showsTheEmptyStateThenTheCachedTrackWithItsSourcesRowUntilRemoved() {
        StubServer server = StubServer.start(0);
        try {
            AppRun run = new AppRun(server);
            run.startFromLauncher(true, "vk", "Cached tracks");
            BaseListFragment<?, ?> cached = shown(run);
            assertEquals(View.VISIBLE, cached.multiStateView.getView(MultiStateView.VIEW_STATE_EMPTY).getVisibility());

            // A track of VK, cached from its row's menu.
            run.openDrawerEntry(run.activity, "VK: my tracks");
            View row = AppRun.row(shown(run).recyclerView, "Quiet Engines");
            row.findViewById(R.id.menu_image_button).performClick();
            AppRun.tapPopupItem("Save to the cache");
            // The cache indicator on the row is polled for up to ten seconds.
            assertTrue(AppRun.waitFor(() -> row.findViewById(R.id.cache_indicator_image_view).getVisibility() == View.VISIBLE, 10000));

            run.openDrawerEntry(run.activity, "Cached tracks");
            // Re-read, because the earlier reference was taken before the screen changed.
            cached = shown(run);
            assertEquals(1, cached.modelAdapter.getAdapterItemCount());
            assertTrue(cached.modelAdapter.getAdapterItem(0) instanceof VkTrackItem);
            assertNotNull(AppRun.findText(cached.recyclerView, "Quiet Engines"));

            // Removed from the cache in the multi-select bar, then the list pulled to refresh
            // (the call the swipe layout's listener makes).
            AppRun.frame();
            AppRun.row(cached.recyclerView, "Quiet Engines").performLongClick();
            AppRun.idle();
            cached.actionModeHelper.getActionMode().getMenu().performIdentifierAction(R.id.action_decache_selected, 0);
            // The list is checked only after the refresh, which must then show the empty state and
            // no items.
            cached.onRefresh();
            assertEquals(View.VISIBLE, cached.multiStateView.getView(MultiStateView.VIEW_STATE_EMPTY).getVisibility());
            assertEquals(0, cached.modelAdapter.getAdapterItemCount());
        } finally {
            server.stop();
        }
    }
}
