/*
 * Tests the paging of BaseTracksListFragment. PagedTracks counts first-page loads and records the
 * pages that scrolling asks for, while firstPageArrives delivers a first page as a service answer
 * would. host attaches a fragment to a themed bare AppCompatActivity, layout measures and lays out
 * the view tree at 480x800 so that rows bind, and scrollToEnd combines layout with scrolls.
 */
package com.solritra.murglar.common.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.mikepenz.fastadapter.adapters.ModelAdapter;
import com.solritra.murglar.R;
import com.solritra.murglar.common.library.ListsTracks;
import com.solritra.murglar.common.library.ListsTracks.OnlineTrack;
import com.solritra.murglar.common.library.ListsTracks.OnlineTrackItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseListFragmentTest {

    /** A paged track list whose pages the test hands in, as a service's answers would come. */
    public static class PagedTracks extends BaseTracksListFragment<OnlineTrack, OnlineTrackItem> {
        /**
         * Page numbers from onLoadMore in call order; the test checks that they restart at 1 after
         * a refresh.
         */
        final List<Integer> requestedPages = new ArrayList<>();
        int firstPageRequests;

        @Override
        protected void loadItems(ModelAdapter<OnlineTrack, OnlineTrackItem> sender, boolean isSwiped) {
            // Counts first-page requests and shows the loading state only when the load does not
            // come from a swipe.
            firstPageRequests++;
            if (!isSwiped) showLoading();
        }

        @Override
        protected void onLoadMore(ModelAdapter<OnlineTrack, OnlineTrackItem> adapter, int page) {
            requestedPages.add(page);
        }

        /**
         * resetList runs before add, so a refreshed first page replaces the list instead of
         * extending it: after 30 plus 30 tracks, a refresh leaves 30 items, not 90.
         */
        void firstPageArrives(List<OnlineTrack> tracks) {
            hideRefreshing();
            resetList();
            modelAdapter.add(tracks);
            showContent();
        }

        @Override
        protected OnlineTrackItem createItem(OnlineTrack track) {
            return new OnlineTrackItem(track);
        }

        @Override
        protected boolean isShuffleEnabled() {
            return false;
        }

        @Override
        public String getTitle() {
            return "Paged";
        }
    }

    static <F extends BaseFragment> F host(F fragment) {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup so that views inflated during onCreate use it.
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        // commitNow attaches the fragment synchronously, so its views exist when host returns.
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    static void layout(View view) {
        View root = view.getRootView();
        // A fixed 480x800 measure and layout of the root gives the RecyclerView a size to bind
        // rows into.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /** Scrolls from the top of the list to its end, as a user's fling would. */
    private static void scrollToEnd(BaseListFragment<?, ?> fragment) {
        layout(fragment.recyclerView);
        // Scrolling up a million pixels reaches the top from any position, and scrolling down a
        // million then reaches the end; a layout after each scroll lets rows bind before the next
        // step.
        fragment.recyclerView.scrollBy(0, -1_000_000);
        layout(fragment.recyclerView);
        fragment.recyclerView.scrollBy(0, 1_000_000);
        layout(fragment.recyclerView);
    }

    @Test
    public void nextPageLoadsOnScrollAfterEveryFirstPageUntilAPageComesBackEmpty() {
        PagedTracks fragment = host(new PagedTracks());
        // Attaching the fragment has already requested the first page once.
        assertEquals(1, fragment.firstPageRequests);

        fragment.firstPageArrives(ListsTracks.online(0, 30));
        scrollToEnd(fragment);
        assertEquals(Arrays.asList(1), fragment.requestedPages);

        // The answer for page 1 is delivered by adding 30 more tracks without a reset, so the next
        // scroll asks for page 2.
        fragment.modelAdapter.add(ListsTracks.online(30, 30));
        scrollToEnd(fragment);
        assertEquals(Arrays.asList(1, 2), fragment.requestedPages);

        // Pull to refresh: the new first page starts the count again at page 1.
        fragment.onRefresh();
        assertEquals(2, fragment.firstPageRequests);
        fragment.firstPageArrives(ListsTracks.online(0, 30));
        assertEquals(30, fragment.modelAdapter.getAdapterItemCount());
        scrollToEnd(fragment);
        assertEquals(Arrays.asList(1, 2, 1), fragment.requestedPages);

        // An empty page: no more pages are asked for and the progress footer goes.
        fragment.reset();
        scrollToEnd(fragment);
        assertEquals(Arrays.asList(1, 2, 1), fragment.requestedPages);
        assertEquals(0, fragment.progressAdapter.getAdapterItemCount());
    }
}
