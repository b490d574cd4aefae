package com.solritra.murglar.common.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.solritra.murglar.AppRun;
import com.solritra.murglar.R;
import com.solritra.murglar.common.activities.MusicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import prefs.Prefs;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MediaNotificationTest {

    private AppRun run;
    private MediaControllerCompat controller;

    private Notification notification() {
        Notification last = null;
        for (Notification posted : shadowOf(run.app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            last = posted;
        }
        return last;
    }

    private boolean showing(String title, int state) {
        return AppRun.waitFor(() -> controller.getPlaybackState().getState() == state
                && title.equals(controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE)), 5000);
    }

    /**
     * The notification shows the track with its cover and its actions, and they and a headset's
     * button drive the playback; the lock screen gets the cover only while the setting says so.
     */
    @Test
    public void notificationAndMediaButtonsControlPlaybackAndLockScreenShowsTheCover() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            run = new AppRun(server);
            MusicActivity activity = run.startMain("vk", "VK: my tracks");
            ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
            controller = MediaControllerCompat.getMediaController(activity);
            assertTrue(showing("Quiet Engines", PlaybackStateCompat.STATE_PLAYING));
            controller.getTransportControls().pause();
            assertTrue(showing("Quiet Engines", PlaybackStateCompat.STATE_PAUSED));
            // The covers load in the background.
            AppRun.runFor(1500);

            Notification notification = notification();
            assertEquals("Quiet Engines", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("Copper Fox Trio", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // The cover has replaced the app's icon.
            Bitmap appIcon = BitmapFactory.decodeResource(run.app.getResources(), R.drawable.ic_notification);
            assertFalse(notification.getLargeIcon().getBitmap().sameAs(appIcon));
            // The cover is within the maximum and not enlarged past its source (500 px at most).
            assertTrue(controller.getMetadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART).getWidth() <= 500);

            // Play, then next, from the notification.
            // Play and pause wait a double tap's time for a second tap.
            notification.actions[1].actionIntent.send();
            run.deliverStartedServices();
            AppRun.runFor(500);
            assertTrue(showing("Quiet Engines", PlaybackStateCompat.STATE_PLAYING));
            Prefs.setShowArtOnLockscreen(false);
            notification().actions[2].actionIntent.send();
            run.deliverStartedServices();
            assertTrue(showing("Seventh Floor", PlaybackStateCompat.STATE_PLAYING));
            assertEquals("Seventh Floor", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            AppRun.runFor(500);
            assertNull(controller.getMetadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));
            // Nor for a track whose cover was loaded while the setting was on.
            controller.getTransportControls().skipToPrevious();
            assertTrue(showing("Quiet Engines", PlaybackStateCompat.STATE_PLAYING));
            assertNull(controller.getMetadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART));

            // A headset's button: its key reaches the app as a media-button broadcast.
            run.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(run.app.getPackageName())
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
            run.deliverStartedServices();
            AppRun.runFor(500);
            assertTrue(showing("Quiet Engines", PlaybackStateCompat.STATE_PAUSED));

            notification().actions[3].actionIntent.send();
            run.deliverStartedServices();
            assertTrue(showing("Quiet Engines", PlaybackStateCompat.STATE_STOPPED));
            assertNull(notification());
        } finally {
            server.stop();
        }
    }
}
