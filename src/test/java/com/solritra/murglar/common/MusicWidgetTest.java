/*
 * Checks the home-screen widget against a real player service. The test places a widget, queues
 * two local tracks, and then works the widget's buttons. After each step it reads a new widget
 * view, because the widget is rebuilt whenever the player changes.
 */
package com.solritra.murglar.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.TextView;

import com.solritra.murglar.AppRun;
import com.solritra.murglar.R;
import com.solritra.murglar.common.activities.MusicActivity;
import com.solritra.murglar.common.activities.SplashActivity;
import com.solritra.murglar.common.library.TestTracks;
import com.solritra.murglar.common.services.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.util.Arrays;

import app.player.MusicProvider;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MusicWidgetTest {

    /**
     * A placed widget shows the app until something plays, then the track; its buttons drive the
     * player and a tap on it opens the app.
     */
    @Test
    public void widgetShowsTheTrackAndItsButtonsControlThePlayer() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            AppRun run = new AppRun(server);
            MusicActivity activity = run.startMain(null, null);
            MusicService service = run.service.get();
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(run.app));
            // Places one widget of this provider with the widget_music layout; the returned id is
            // used to look up its current view.
            int widgetId = widgets.createWidget(MusicWidget.class, R.layout.widget_music);
            AppRun.idle();
            // Nothing is queued yet, so the overlay that shows the app is what the widget
            // displays.
            assertEquals(View.VISIBLE, widgets.getViewFor(widgetId).findViewById(R.id.overlayFrameLayout).getVisibility());

            String audio = new File("stubs/data/audio/tone-a.mp3").getAbsolutePath();
            // Two tracks with ids "5" and "6" share one audio file; index 0 makes "5" current,
            // which is why the next button must lead to "6".
            MusicProvider.setQueue(activity, Arrays.asList(TestTracks.local("5", audio), TestTracks.local("6", audio)), 0, false);
            AppRun.idle();
            View widget = widgets.getViewFor(widgetId);
            assertEquals(View.VISIBLE, widget.findViewById(R.id.content).getVisibility());
            assertEquals("Title", ((TextView) widget.findViewById(R.id.title)).getText().toString());
            assertEquals("Artist", ((TextView) widget.findViewById(R.id.text)).getText().toString());

            widget.findViewById(R.id.button_next).performClick();
            // The click only sends a request to the service; it is handled here, before the
            // assertion reads the current track.
            run.deliverStartedServices();
            assertEquals("6", service.getCurrentTrack().getMediaId());
            widgets.getViewFor(widgetId).findViewById(R.id.button_toggle_play_pause).performClick();
            run.deliverStartedServices();
            // Play and pause wait a double tap's time for a second tap.
            AppRun.runFor(500);
            assertEquals(PlaybackStateCompat.STATE_PAUSED, service.getPlaybackState());

            widgets.getViewFor(widgetId).findViewById(R.id.image).performClick();
            // A tap on the picture starts SplashActivity, so the app opens through its launch
            // screen.
            assertEquals(SplashActivity.class.getName(), shadowOf(run.app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.stop();
        }
    }
}
