/*
 * Checks that SCSearchResultsAdapter, shown in a RecyclerView inside a Robolectric activity, fills
 * three rows from a StubServer that the SoundCloud base URL points at. show builds the activity
 * and adapter, then runs the main looper and forces layout until allLoaded finds every row out of
 * the loading state, or ten seconds pass. Listener adds each list a click callback passes to
 * clicked, so a test can check which whole list a click handed over. state reads which
 * MultiStateView child is visible. One server serves the whole class: it starts before the first
 * test and stops after the last.
 */
package com.solritra.murglar.sc.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.kennyc.view.MultiStateView;
import com.solritra.murglar.common.library.BasePlaylist;
import com.solritra.murglar.common.library.BaseTrack;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import prefs.Prefs;
import stubserver.StubServer;

/**
 * The search results screen's three sections (tracks, playlists, albums) against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SCSearchResultsAdapterTest {
    /**
     * Shared by every test in the class: set in startServer and stopped in stopServer.
     */
    private static StubServer server;
    /**
     * Lists passed to Listener's callbacks, in click order; JUnit makes a new test instance per
     * test method, so each test starts with this list empty.
     */
    private final List<Object> clicked = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void eachSectionShowsThreeAndPassesItsWholeList() {
        RecyclerView list = show("drift");
        // Every row must have loaded content, and each row's inner list must show three items.
        for (int row = 0; row < 3; row++) {
            SCSearchResultsAdapter.SearchResultViewHolder holder = holder(list, row);
            assertEquals(MultiStateView.VIEW_STATE_CONTENT, state(holder.multiStateView));
            assertEquals(3, holder.recyclerView.getAdapter().getItemCount());
        }

        // Rows 0 and 1 are clicked on their show-all buttons and row 2 on its first inner item, so
        // clicked.get(0), get(1) and get(2) match these three clicks in order.
        holder(list, 0).button.performClick();
        holder(list, 1).button.performClick();
        holder(list, 2).recyclerView.getChildAt(0).performClick();
        // The callbacks pass the section's whole list rather than the three items shown: four
        // entries for the first two rows and three for the third.
        assertEquals(4, ((List<?>) clicked.get(0)).size());
        assertEquals(4, ((List<?>) clicked.get(1)).size());
        assertEquals(3, ((List<?>) clicked.get(2)).size());
    }

    @Test
    public void searchWithoutResultShowsEmptyInEachSection() {
        // A query that finds nothing must give each row its empty state, not the error or loading
        // state.
        RecyclerView list = show("no such words");
        for (int row = 0; row < 3; row++) {
            assertEquals(MultiStateView.VIEW_STATE_EMPTY, state(holder(list, row).multiStateView));
        }
    }

    private RecyclerView show(String query) {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Set before the adapter is made, because rows load when they are bound; a slash is added
        // to the server's base URL.
        Prefs.setSoundCloudBaseUrl(server.getBaseUrl() + "/");
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new SCSearchResultsAdapter(new Listener(), query));
        activity.setContentView(list);
        // The rows load on bind; the looper runs until every section has left the loading state.
        long end = System.currentTimeMillis() + 10000;
        // If ten seconds pass first, the loop still returns, and the caller's state assertions
        // then fail.
        while (System.currentTimeMillis() < end && !allLoaded(list)) {
            // idle runs the tasks posted to the main looper, layout binds any rows still unbound,
            // and Thread.yield lets other threads run before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            layout(list);
            Thread.yield();
        }
        return list;
    }

    private static boolean allLoaded(RecyclerView list) {
        for (int row = 0; row < 3; row++) {
            SCSearchResultsAdapter.SearchResultViewHolder holder = holder(list, row);
            // A null holder means that row has not been laid out yet.
            if (holder == null || state(holder.multiStateView) == MultiStateView.VIEW_STATE_LOADING) {
                return false;
            }
        }
        return true;
    }

    private static void layout(RecyclerView list) {
        // An exact 1080 by 20000 size is tall enough to lay out and bind all three rows at once,
        // so each can be found by position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }

    private static SCSearchResultsAdapter.SearchResultViewHolder holder(RecyclerView list, int row) {
        // Returns null for a position that has no laid-out view.
        return (SCSearchResultsAdapter.SearchResultViewHolder) list.findViewHolderForAdapterPosition(row);
    }

    /**
     * Every callback ignores the view and position and records only the list it is given.
     */
    private class Listener implements SCSearchInterface {
        @Override
        public void onPlaylistClick(View view, int position, List<? extends BasePlaylist> playlists) {
            clicked.add(playlists);
        }

        @Override
        public void onShowAllPlaylistsClick(View view, List<? extends BasePlaylist> playlists) {
            clicked.add(playlists);
        }

        @Override
        public void onAlbumClick(View v, int pos, List<? extends BasePlaylist> allAlbums) {
            clicked.add(allAlbums);
        }

        @Override
        public void onShowAllAlbumsClick(View v, List<? extends BasePlaylist> allAlbums) {
            clicked.add(allAlbums);
        }

        @Override
        public void onShowAllTracksClick(View v, List<? extends BaseTrack> allTracks) {
            clicked.add(allTracks);
        }

        @Override
        public void onTrackClick(View v, int pos, List<? extends BaseTrack> allTracks) {
            clicked.add(allTracks);
        }
    }

    /** The state whose view is showing. */
    private static int state(MultiStateView view) {
        // The states are tried in this order, and the first one whose view exists and is visible
        // is returned; -1 means no view is visible.
        for (int state : new int[]{MultiStateView.VIEW_STATE_CONTENT, MultiStateView.VIEW_STATE_ERROR,
                MultiStateView.VIEW_STATE_EMPTY, MultiStateView.VIEW_STATE_LOADING}) {
            if (view.getView(state) != null && view.getView(state).getVisibility() == android.view.View.VISIBLE) {
                return state;
            }
        }
        return -1;
    }
}
