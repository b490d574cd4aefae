/*
 * Tests the equalizer screen in two ways: on its own, and against the running player service. The
 * screen's switches and bass seek bar write at once to the "equalizer-settings" preferences, and
 * the player service turns these into Equalizer and BassBoost effects on its audio session. When
 * the system-equalizer preference is set, the same drawer entry instead asks the system for its
 * effect panel. The second test works on private fields of the service, read by reflection:
 * equalizer, bassBoost and audioSessionId.
 */
package com.solritra.murglar.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.SwitchCompat;

import com.solritra.murglar.AppRun;
import com.solritra.murglar.R;
import com.solritra.murglar.common.library.TestTracks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;

import app.player.MusicProvider;
import prefs.Prefs;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EqualizerActivityTest {

    /**
     * The screen shows a bar per band and stores what is switched in the preferences the player
     * service applies.
     */
    @Test
    public void settingsAreStoredForTheService() {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and hold their stored state.
        EqualizerActivity activity = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        LinearLayout bands = activity.findViewById(R.id.bands_container);
        // Holds one bar per band, so at least one band has to be present.
        assertTrue(bands.getChildCount() > 0);
        ((SwitchCompat) activity.findViewById(R.id.equalizer_enabled)).setChecked(true);
        ((SwitchCompat) activity.findViewById(R.id.bass_boost_enabled)).setChecked(true);
        ((SeekBar) activity.findViewById(R.id.bass_boost_seek_bar)).setProgress(600);

        // Nothing is saved explicitly: toggling the controls has already written these keys, and 0
        // as the default proves 600 was stored.
        SharedPreferences prefs = activity.getSharedPreferences("equalizer-settings", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("enabled", false));
        assertEquals(600, prefs.getInt("bass-boost-strength", 0));
    }

    /**
     * The drawer entry opens the screen, and the player service applies what it stores to the
     * playing audio; with the system equalizer chosen, the entry opens the system's panel for the
     * player's audio session.
     */
    @Test
    public void drawerEntryOpensItAndTheServiceAppliesItOrTheSystemPanel() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            AppRun run = new AppRun(server);
            MusicActivity main = run.startMain(null, null);
            String audio = new File("stubs/data/audio/tone-a.mp3").getAbsolutePath();
            MusicProvider.setQueue(main, Collections.singletonList(TestTracks.local("5", audio)), 0, false);
            // Waits up to 5000 ms for the service to create its equalizer, so the later checks
            // read effects that exist and are not null.
            AppRun.waitFor(() -> ReflectionHelpers.getField(run.service.get(), "equalizer") != null, 5000);

            run.openDrawerEntry(main, "Equalizer");
            Intent opened = shadowOf(run.app).getNextStartedActivity();
            assertEquals(EqualizerActivity.class.getName(), opened.getComponent().getClassName());
            // Built from the very intent the drawer sent, so the screen is tested as it was
            // opened.
            EqualizerActivity activity = Robolectric.buildActivity(EqualizerActivity.class, opened).setup().get();
            ((SwitchCompat) activity.findViewById(R.id.equalizer_enabled)).setChecked(true);
            ((SwitchCompat) activity.findViewById(R.id.bass_boost_enabled)).setChecked(true);
            ((SeekBar) activity.findViewById(R.id.bass_boost_seek_bar)).setProgress(600);
            Equalizer equalizer = ReflectionHelpers.getField(run.service.get(), "equalizer");
            BassBoost bassBoost = ReflectionHelpers.getField(run.service.get(), "bassBoost");
            assertTrue(equalizer.getEnabled());
            assertTrue(bassBoost.getEnabled());
            // The bar's 600 reaches the effect unchanged; BassBoost strength runs from 0 to 1000.
            assertEquals(600, bassBoost.getRoundedStrength());

            Prefs.setUseSystemEqualizer(true);
            ComponentName panel = new ComponentName("com.android.musicfx", "com.android.musicfx.ControlPanelEffect");
            IntentFilter filter = new IntentFilter(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registers an activity that answers the panel action with the DEFAULT category;
            // without it the implicit intent could not resolve to any activity.
            shadowOf(run.app.getPackageManager()).addActivityIfNotPresent(panel);
            shadowOf(run.app.getPackageManager()).addIntentFilterForActivity(panel, filter);
            run.openDrawerEntry(main, "Equalizer");
            opened = shadowOf(run.app).getNextStartedActivity();
            assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, opened.getAction());
            // The panel must receive the service's audio session; the default of -1 makes a
            // missing extra fail the comparison.
            assertEquals((int) ReflectionHelpers.getField(run.service.get(), "audioSessionId"),
                    opened.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
        } finally {
            server.stop();
        }
    }
}
