/*
 * Checks that the device tracks list marks the row of the playing track in step with the events of
 * its host MusicActivity's state observable. Rows are matched by track id. The marker stays
 * through a pause, moves with a track change, and goes on stop or when a track outside the list
 * plays. Once the activity is paused, further events are ignored. The fragment comes from
 * LocalTracksFragmentTest.host, with three tracks handed in through its loader callback, and every
 * check lays out the window first.
 */
package com.solritra.murglar.local;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.solritra.murglar.R;
import com.solritra.murglar.common.activities.MusicActivity;
import com.solritra.murglar.common.interfaces.TrackChangeInterface;
import com.solritra.murglar.common.library.ListsTracks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayingRowTest {

    /**
     * Measures and lays out the whole window at exactly 480 by 800 px so the RecyclerView binds
     * holders for its rows and each row reflects the latest events; without this,
     * findViewHolderForAdapterPosition can return null. Returns the marker's visibility constant.
     */
    private static int indicator(RecyclerView list, int position) {
        View root = list.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.playing_indicator).getVisibility();
    }

    @Test
    public void theRowOfThePlayingTrackFollowsTheHostsPlaybackState() {
        // The permission is granted first so the fragment starts loading as soon as it is hosted
        // and answer is not null.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<MusicActivity> controller = Robolectric.buildActivity(MusicActivity.class).setup();
        MusicActivity activity = controller.get();
        LocalTracksFragmentTest.DeviceTracks fragment = LocalTracksFragmentTest.host(controller);
        // The three tracks have ids "1", "2" and "3" at positions 0, 1 and 2, and the events below
        // refer to them by id.
        fragment.answer.accept(null, Arrays.asList(ListsTracks.local("1", "One"), ListsTracks.local("2", "Two"), ListsTracks.local("3", "Three")));
        RecyclerView list = fragment.requireView().findViewById(R.id.recycler_view);
        assertEquals(View.GONE, indicator(list, 1));

        // A change to id "2" marks position 1 only.
        activity.getStateObservable().dispatch(listener -> listener.onTrackChanged("2", true));
        assertEquals(View.GONE, indicator(list, 0));
        assertEquals(View.VISIBLE, indicator(list, 1));

        // A pause keeps the marker where it is.
        activity.getStateObservable().dispatch(TrackChangeInterface::onTrackPaused);
        assertEquals(View.VISIBLE, indicator(list, 1));

        // Playback moves on to the next track.
        activity.getStateObservable().dispatch(listener -> listener.onTrackChanged("3", true));
        assertEquals(View.GONE, indicator(list, 1));
        assertEquals(View.VISIBLE, indicator(list, 2));

        // A stop clears the marker.
        activity.getStateObservable().dispatch(TrackChangeInterface::onTrackStopped);
        assertEquals(View.GONE, indicator(list, 2));

        // A track from outside the list plays: no row of this list is marked.
        activity.getStateObservable().dispatch(listener -> listener.onTrackChanged("9", true));
        // Resuming while an id that no row has is current still marks nothing.
        activity.getStateObservable().dispatch(TrackChangeInterface::onTrackResumed);
        assertEquals(View.GONE, indicator(list, 2));

        // A paused screen no longer listens.
        controller.pause();
        // An event for id "1" after the pause leaves position 0 unmarked.
        activity.getStateObservable().dispatch(listener -> listener.onTrackChanged("1", true));
        assertEquals(View.GONE, indicator(list, 0));
    }
}
