/*
 * End-to-end playback tests against a StubServer. AppRun starts the app and a list row is tapped;
 * a MediaControllerCompat then confirms that the mini player, the full player's buttons, the seek
 * bar, repeat and shuffle, the cover pager and the end of each track all drive playback. Further
 * tests check that play taps made before a controller exists do no harm, and that the progress
 * executors of the mini player and of PlaybackControls shut on stop and come back on start. The
 * playing() and inState() helpers poll the shared controller field for up to five seconds, so a
 * test must set that field before calling them.
 */
package com.solritra.murglar.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.solritra.murglar.AppRun;
import com.solritra.murglar.R;
import com.solritra.murglar.common.app.MurglarApplication;
import com.solritra.murglar.common.library.TestTracks;
import com.solritra.murglar.common.views.PlaybackControls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.ExecutorService;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerSheetTest {

    /**
     * Assigned by each test from its activity before playing() or inState() is called.
     */
    private MediaControllerCompat controller;

    private boolean playing(String title) {
        // Both the state and the title must match at the same time, so a playing state that still
        // carries the previous track's title does not pass.
        return AppRun.waitFor(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING
                && title.equals(controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE)), 5000);
    }

    private boolean inState(int state) {
        return AppRun.waitFor(() -> controller.getPlaybackState().getState() == state, 5000);
    }

    /**
     * A tapped track plays the list from it; the mini player and the full player's buttons, the
     * cover pager and the end of each track drive the playback, which stops at the end of the list.
     */
    @Test
    public void tappedTrackPlaysTheListAndTheSheetControlsIt() throws Exception {
        StubServer server = StubServer.start(0);
        // The finally block stops the server even when an assertion fails.
        try {
            MusicActivity activity = new AppRun(server).startMain("vk", "VK: my tracks");
            RecyclerView list = activity.findViewById(R.id.recycler_view);
            // The first child is the first bound row, and clicking it starts the list from that
            // track.
            list.getChildAt(0).performClick();
            // Fetched only after startMain, since the second test shows the activity has no
            // controller before the service connects.
            controller = MediaControllerCompat.getMediaController(activity);
            assertTrue(playing("Quiet Engines"));

            assertEquals("Quiet Engines", ((TextView) activity.findViewById(R.id.title)).getText().toString());
            assertEquals("Copper Fox Trio", ((TextView) activity.findViewById(R.id.artist)).getText().toString());
            // The mini player's bar takes the track length in milliseconds as its maximum; the
            // playlist test's m3u gives this track 205 seconds.
            assertEquals(205000, ((ProgressBar) activity.findViewById(R.id.playback_progress_bar)).getMax());
            activity.findViewById(R.id.play_pause).performClick();
            assertTrue(inState(PlaybackStateCompat.STATE_PAUSED));
            // The cover loads once the sheet has been laid out, which takes frames.
            AppRun.runFor(1000);
            assertNotNull(((ImageView) activity.findViewById(R.id.album_art)).getDrawable());
            activity.findViewById(R.id.play_pause).performClick();
            assertTrue(playing("Quiet Engines"));

            // expandSheet shows the full player, whose buttons have ids of their own, separate
            // from the mini player's play_pause.
            activity.expandSheet();
            activity.findViewById(R.id.nextTrackImageButton).performClick();
            assertTrue(playing("Seventh Floor"));
            activity.findViewById(R.id.previousTrackImageButton).performClick();
            assertTrue(playing("Quiet Engines"));
            activity.findViewById(R.id.playPauseImageButton).performClick();
            assertTrue(inState(PlaybackStateCompat.STATE_PAUSED));

            SeekBar seekBar = activity.findViewById(R.id.playbackSeekBar);
            // The listener is taken from the shadow and called by hand in the order a drag
            // produces it (start, progress, stop), and the position is checked only after the stop
            // call.
            SeekBar.OnSeekBarChangeListener seekListener = shadowOf(seekBar).getOnSeekBarChangeListener();
            seekListener.onStartTrackingTouch(seekBar);
            seekBar.setProgress(1500);
            seekListener.onStopTrackingTouch(seekBar);
            assertTrue(AppRun.waitFor(() -> controller.getPlaybackState().getPosition() == 1500, 5000));

            // From none, one tap sets repeat to one and shuffle to all, and a second tap on each
            // returns both to none.
            activity.findViewById(R.id.repeatImageButton).performClick();
            activity.findViewById(R.id.shuffleImageButton).performClick();
            assertTrue(AppRun.waitFor(() -> controller.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_ONE
                    && controller.getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL, 5000));
            activity.findViewById(R.id.repeatImageButton).performClick();
            activity.findViewById(R.id.shuffleImageButton).performClick();
            assertTrue(AppRun.waitFor(() -> controller.getRepeatMode() == PlaybackStateCompat.REPEAT_MODE_NONE
                    && controller.getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_NONE, 5000));

            ((ViewPager) activity.findViewById(R.id.coverViewPager)).setCurrentItem(1, true);
            assertTrue(playing("Seventh Floor"));

            // The short stand-in files end within seconds: the next track follows, and the last one
            // stops.
            list.getChildAt(2).performClick();
            assertTrue(playing("Low Tide"));
            // At most 300 steps of 100 ms, about 30 s, until playback stops. At step 10, roughly a
            // second in, the tapped track must still be playing, so the later change of track
            // comes from the track ending.
            for (int i = 0; i < 300 && controller.getPlaybackState().getState() != PlaybackStateCompat.STATE_STOPPED; i++) {
                AppRun.runFor(100);
                if (i == 10) {
                    assertEquals("Low Tide", controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
                }
            }
            assertEquals(PlaybackStateCompat.STATE_STOPPED, controller.getPlaybackState().getState());
            // After the stop, the queue sits on index 3, one past the tapped row 2, and the sheet
            // is hidden.
            assertEquals(3, MurglarApplication.getMusicProvider().getCurrentIndex());
            assertEquals(BottomSheetBehavior.STATE_HIDDEN, activity.bottomSheetBehavior.getState());
        } finally {
            server.stop();
        }
    }

    /**
     * Before the screen has connected to the player service, a tap on the mini player's play
     * button (or on the older binder's) does nothing.
     */
    @Test
    public void playTappedBeforeTheServiceConnectsDoesNothing() {
        // Built without AppRun, so no controller is attached, as the next line checks.
        MusicActivity activity = Robolectric.buildActivity(MusicActivity.class).setup().get();
        assertNull(MediaControllerCompat.getMediaController(activity));
        // Passes as long as the click does not throw.
        activity.findViewById(R.id.play_pause).performClick();

        // A button with the same id, given to a standalone PlaybackControls, checks that class's
        // click handling in the same way.
        ImageButton button = new ImageButton(activity);
        button.setId(R.id.play_pause);
        new PlaybackControls(activity, button, new ProgressBar(activity), new TextView(activity), new TextView(activity),
                new ImageView(activity), new MaterialProgressBar(activity));
        button.performClick();
    }

    /**
     * The mini player's progress thread ends when the screen stops and a new one moves the bar
     * once the screen is back; the older binder's thread follows its onStop and onStart the same way.
     */
    @Test
    public void progressThreadsEndWhenTheScreenStopsAndComeBackWithIt() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            // The service is bound before the activity is built.
            new AppRun(server).bindService();
            ActivityController<MusicActivity> screen = Robolectric.buildActivity(MusicActivity.class).setup();
            // A one-track local queue started at index 0; its media id "5" is the one that
            // playFromMediaId uses below.
            MurglarApplication.getMusicProvider().replaceQueue(Collections.singletonList(
                    TestTracks.local("5", new File("stubs/data/audio/tone-a.mp3").getAbsolutePath())), 0, false);
            controller = MediaControllerCompat.getMediaController(screen.get());
            controller.getTransportControls().playFromMediaId("5", null);
            assertTrue(inState(PlaybackStateCompat.STATE_PLAYING));

            // The private mini player controller is read by reflection before stopping, so that
            // its executor can be checked afterwards.
            Object miniPlayer = ReflectionHelpers.getField(screen.get(), "miniPlayerController");
            screen.pause().stop();
            // Stopping the screen must shut the executor that moves the progress bar.
            assertTrue(((ExecutorService) ReflectionHelpers.getField(miniPlayer, "executor")).isShutdown());
            screen.start().resume();
            ProgressBar bar = screen.get().findViewById(R.id.playback_progress_bar);
            int progress = bar.getProgress();
            // After restarting, progress must rise above the value read at resume within three
            // seconds, which shows new work is running.
            assertTrue(AppRun.waitFor(() -> bar.getProgress() > progress, 3000));
        } finally {
            server.stop();
        }

        MusicActivity activity = Robolectric.buildActivity(MusicActivity.class).setup().get();
        PlaybackControls controls = new PlaybackControls(activity, new ImageButton(activity), new ProgressBar(activity),
                new TextView(activity), new TextView(activity), new ImageView(activity), new MaterialProgressBar(activity));
        // A shut ExecutorService cannot be restarted, so onStart must install a fresh executor in
        // the field; the checks read the field again after each call.
        controls.onStart();
        controls.onStop();
        assertTrue(((ExecutorService) ReflectionHelpers.getField(controls, "executorService")).isShutdown());
        controls.onStart();
        assertFalse(((ExecutorService) ReflectionHelpers.getField(controls, "executorService")).isShutdown());
    }
}
