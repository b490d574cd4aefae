package com.solritra.murglar.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.SwitchCompat;

import com.solritra.murglar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EqualizerActivityTest {

    /**
     * The screen shows a bar per band and stores what is switched in the preferences the player
     * service applies.
     */
    @Test
    public void settingsAreStoredForTheService() {
        EqualizerActivity activity = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        LinearLayout bands = activity.findViewById(R.id.bands_container);
        assertTrue(bands.getChildCount() > 0);
        ((SwitchCompat) activity.findViewById(R.id.equalizer_enabled)).setChecked(true);
        ((SwitchCompat) activity.findViewById(R.id.bass_boost_enabled)).setChecked(true);
        ((SeekBar) activity.findViewById(R.id.bass_boost_seek_bar)).setProgress(600);

        SharedPreferences prefs = activity.getSharedPreferences("equalizer-settings", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("enabled", false));
        assertEquals(600, prefs.getInt("bass-boost-strength", 0));
    }
}
