package com.solritra.murglar.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerSheetTest {

    private MediaControllerCompat controller;

    private boolean playing(String title) {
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
        try {
            MusicActivity activity = new AppRun(server).startMain("vk", "VK: my tracks");
            RecyclerView list = activity.findViewById(R.id.recycler_view);
            list.getChildAt(0).performClick();
            controller = MediaControllerCompat.getMediaController(activity);
            assertTrue(playing("Quiet Engines"));

            assertEquals("Quiet Engines", ((TextView) activity.findViewById(R.id.title)).getText().toString());
            assertEquals("Copper Fox Trio", ((TextView) activity.findViewById(R.id.artist)).getText().toString());
            assertEquals(205000, ((ProgressBar) activity.findViewById(R.id.playback_progress_bar)).getMax());
            activity.findViewById(R.id.play_pause).performClick();
            assertTrue(inState(PlaybackStateCompat.STATE_PAUSED));
            // The cover loads once the sheet has been laid out, which takes frames.
            AppRun.runFor(1000);
            assertNotNull(((ImageView) activity.findViewById(R.id.album_art)).getDrawable());
            activity.findViewById(R.id.play_pause).performClick();
            assertTrue(playing("Quiet Engines"));

            activity.expandSheet();
            activity.findViewById(R.id.nextTrackImageButton).performClick();
            assertTrue(playing("Seventh Floor"));
            activity.findViewById(R.id.previousTrackImageButton).performClick();
            assertTrue(playing("Quiet Engines"));
            activity.findViewById(R.id.playPauseImageButton).performClick();
            assertTrue(inState(PlaybackStateCompat.STATE_PAUSED));

            SeekBar seekBar = activity.findViewById(R.id.playbackSeekBar);
            SeekBar.OnSeekBarChangeListener seekListener = shadowOf(seekBar).getOnSeekBarChangeListener();
            seekListener.onStartTrackingTouch(seekBar);
            seekBar.setProgress(1500);
            seekListener.onStopTrackingTouch(seekBar);
            assertTrue(AppRun.waitFor(() -> controller.getPlaybackState().getPosition() == 1500, 5000));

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
            for (int i = 0; i < 300 && controller.getPlaybackState().getState() != PlaybackStateCompat.STATE_STOPPED; i++) {
                AppRun.runFor(100);
                if (i == 10) {
                    assertEquals("Low Tide", controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
                }
            }
            assertEquals(PlaybackStateCompat.STATE_STOPPED, controller.getPlaybackState().getState());
            assertEquals(3, MurglarApplication.getMusicProvider().getCurrentIndex());
            assertEquals(BottomSheetBehavior.STATE_HIDDEN, activity.bottomSheetBehavior.getState());
        } finally {
            server.stop();
        }
    }
}
