package com.solritra.murglar.common.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.TextView;

import com.solritra.murglar.R;
import com.solritra.murglar.common.MusicWidget;
import com.solritra.murglar.common.app.MurglarApplication;
import com.solritra.murglar.common.library.TestTracks;
import com.solritra.murglar.common.library.TrackLocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    /**
     * Playing a queued track publishes the playing state, the media notification, the scrobbler
     * broadcast and the widget's now-playing views.
     */
    @Test
    public void playingATrackShowsItInTheNotificationBroadcastAndWidget() throws Exception {
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(service));
        int widgetId = widgets.createWidget(MusicWidget.class, R.layout.widget_music);

        TrackLocal track = TestTracks.local("5", new File("stubs/data/audio/tone-a.mp3").getAbsolutePath());
        MurglarApplication.getMusicProvider().replaceQueue(Collections.singletonList(track), 0, false);
        // Robolectric's media controllers are not connected to the session, so the session
        // callback is called directly, as a controller's playFromMediaId would.
        Field callback = MusicService.class.getDeclaredField("sessionCallback");
        callback.setAccessible(true);
        ((MediaSessionCompat.Callback) callback.get(service)).onPlayFromMediaId("5", null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlaybackStateCompat.STATE_PLAYING, service.getPlaybackState());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(4, notification.actions.length);

        List<Intent> broadcasts = shadowOf(MurglarApplication.getInstance()).getBroadcastIntents();
        Intent scrobble = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.music.playstatechanged", scrobble.getAction());
        assertEquals("Title", scrobble.getStringExtra("track"));
        assertTrue(scrobble.getBooleanExtra("playing", false));

        View widget = widgets.getViewFor(widgetId);
        assertEquals("Title", ((TextView) widget.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.content).getVisibility());
    }
}
