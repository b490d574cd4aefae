/*
 * Tests MusicService under Robolectric by creating the service directly and driving it through a
 * media controller built from the token its binder returns. One test queues a local track and
 * checks what playing it publishes: the playback state, the foreground notification, the scrobble
 * broadcast and the widget. Another streams two tracks from a stub server and waits in real time
 * while they play, are cached and then play again after the server has stopped. A third sends
 * noisy-audio broadcasts and audio focus changes and checks how the player's state and volume
 * follow, including the preference for resuming after a short loss.
 */
package com.solritra.murglar.common.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.solritra.murglar.AppRun;
import com.solritra.murglar.R;
import com.solritra.murglar.common.MusicWidget;
import com.solritra.murglar.common.app.MurglarApplication;
import com.solritra.murglar.common.library.FakeTrack;
import com.solritra.murglar.common.library.TestTracks;
import com.solritra.murglar.common.library.TrackLocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.cache.TrackCacheManager;
import app.config.AppConfig;
import prefs.Prefs;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    /**
     * Playing a queued track publishes the playing state, the media notification, the scrobbler
     * broadcast and the widget's now-playing views.
     */
    @Test
    public void playingATrackShowsItInTheNotificationBroadcastAndWidget() throws Exception {
        // The service is created without an activity; every command reaches it through controls.
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(service));
        // The widget must exist before playback starts, so the now-playing update has a view to
        // fill.
        int widgetId = widgets.createWidget(MusicWidget.class, R.layout.widget_music);

        // The path is relative to the working directory of the test run, so the stub audio file
        // must be reachable from there.
        TrackLocal track = TestTracks.local("5", new File("stubs/data/audio/tone-a.mp3").getAbsolutePath());
        MurglarApplication.getMusicProvider().replaceQueue(Collections.singletonList(track), 0, false);
        // The media id "5" matches the id of the queued track.
        controls(service).playFromMediaId("5", null);
        // Runs the work the service posted to the main looper, so the state and notification below
        // are already published.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlaybackStateCompat.STATE_PLAYING, service.getPlaybackState());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Artist", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Four actions are expected on the notification.
        assertEquals(4, notification.actions.length);

        List<Intent> broadcasts = shadowOf(MurglarApplication.getInstance()).getBroadcastIntents();
        // The scrobble broadcast is taken as the last one sent after playback starts.
        Intent scrobble = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.music.playstatechanged", scrobble.getAction());
        assertEquals("Title", scrobble.getStringExtra("track"));
        assertTrue(scrobble.getBooleanExtra("playing", false));

        View widget = widgets.getViewFor(widgetId);
        assertEquals("Title", ((TextView) widget.findViewById(R.id.title)).getText().toString());
        // The widget's content area is shown only once a track is playing.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.content).getVisibility());
    }

    /**
     * Streamed tracks are cached while they play, become tagged mp3 files, and play again with
     * the server gone; the end of a track moves on to the next one.
     */
    @Test
    public void streamedTracksAreCachedAndPlayAgainOffline() throws Exception {
        // A decoder is installed so the player can actually decode the streamed mp3s and reach the
        // end of the first track.
        AppRun.installMp3Decoder();

        StubServer server = StubServer.start(0);
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        FakeTrack first = new FakeTrack("1", "One", "Artist", server.getBaseUrl() + "/audio/tone-a.mp3");
        FakeTrack second = new FakeTrack("2", "Two", "Artist", server.getBaseUrl() + "/audio/tone-b.mp3");
        MurglarApplication.getMusicProvider().replaceQueue(Arrays.asList(first, second), 0, false);
        try {
            controls(service).playFromMediaId("1", null);
            // This holds only after track one has played through and track two has streamed in
            // full.
            runUntil(() -> TrackCacheManager.getCacheState(second) == TrackCacheManager.CacheState.FULLY_CACHED);
        } finally {
            // Stopped in a finally block, so it also stops when the wait fails, and from here on
            // no network source exists.
            server.stop();
        }

        assertEquals("2", MurglarApplication.getMusicProvider().getCurrentTrack().getMediaId());
        // The first stream was stored as a tagged file whose name is made of artist, title and
        // track id.
        assertTrue(new File(AppConfig.getCacheDirPath(), "Artist - One (local-1).mp3").exists());
        assertEquals(TrackCacheManager.CacheState.FULLY_CACHED, TrackCacheManager.getCacheState(second));

        controls(service).playFromMediaId("1", null);
        // Track one plays from the cache with the server gone and again moves on to track two.
        runUntil(() -> "2".equals(MurglarApplication.getMusicProvider().getCurrentTrack().getMediaId()));
        assertEquals("2", MurglarApplication.getMusicProvider().getCurrentTrack().getMediaId());
    }

    /**
     * Unplugged headphones and a lost audio focus pause playback; a short loss that allows it
     * ducks the volume; after a short loss playback resumes only where the settings say so.
     */
    @Test
    public void headphonesAndAudioFocusPauseDuckAndResumeAsTheSettingsSay() {
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        // The player is a private field, read by reflection to check the ducked volume.
        SimpleExoPlayer player = ReflectionHelpers.getField(service, "player");
        TrackLocal track = TestTracks.local("5", new File("stubs/data/audio/tone-a.mp3").getAbsolutePath());
        MurglarApplication.getMusicProvider().replaceQueue(Collections.singletonList(track), 0, false);
        controls(service).playFromMediaId("5", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, service.getPlaybackState());

        // The noisy broadcast is what the system sends when headphones are unplugged.
        service.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, service.getPlaybackState());

        controls(service).play();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, service.getPlaybackState());
        AudioManager audioManager = service.getSystemService(AudioManager.class);
        // The listener is taken from the focus request the service made when playback started.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest
                .getOnAudioFocusChangeListener();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the volume to 0.7 and keeps playing.
        assertEquals(0.7f, player.getVolume(), 0.001f);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, service.getPlaybackState());
        // Regaining focus puts the volume back to 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, player.getVolume(), 0.001f);

        // No headset here: by default playback stays paused after a short loss on the speaker.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, service.getPlaybackState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, service.getPlaybackState());

        // With this preference on, a short loss on the speaker ends in playing again once focus
        // returns.
        Prefs.setPlayAfterSpeakerAudioFocusChange(true);
        controls(service).play();
        shadowOf(Looper.getMainLooper()).idle();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, service.getPlaybackState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, service.getPlaybackState());

        // A permanent loss pauses playback regardless of that preference.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, service.getPlaybackState());
    }

    private static MediaControllerCompat.TransportControls controls(MusicService service) {
        // onBind returns the service's LocalBinder, whose session token lets a controller drive
        // the media session.
        MusicService.LocalBinder binder = (MusicService.LocalBinder) service.onBind(new Intent());
        return new MediaControllerCompat(service, binder.getSessionToken()).getTransportControls();
    }

    // The player loads and plays on threads of its own, so real time passes along with the
    // main looper's.
    /**
     * Lets the player play, in real time on its own threads, until the condition holds.
     */
    private static void runUntil(BooleanSupplier condition) {
        // Waits at most 100 rounds of 200 ms, about 20 seconds, and always runs at least one
        // round; it does not fail on timeout, so callers assert afterwards.
        int i = 0;
        do {
            AppRun.runFor(200);
        } while (++i < 100 && !condition.getAsBoolean());
    }
}
