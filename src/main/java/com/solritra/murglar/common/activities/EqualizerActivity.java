/*
 * Shows and saves the user's equalizer and bass-boost settings in the "equalizer-settings"
 * preferences. onCreate binds the views, probes whether bass boost can be created, then builds a
 * disabled Equalizer only to read its band range, band count, center frequencies and presets. It
 * builds one column per band (value label, vertical seek bar, frequency label) and a preset
 * spinner whose first entry is a manual mode. Seek bar, switch and spinner listeners only write
 * preference keys. If the Equalizer cannot be created, a "not available" label replaces the band
 * controls.
 */
package com.solritra.murglar.common.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.solritra.murglar.R;

import java.util.ArrayList;
import java.util.List;

import mpegts2.DeviceInfo;

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBarWrapper;

public class EqualizerActivity extends AppCompatActivity {

  /**
   * Kept in band order, so index i is the seek bar for band i; the preset listener relies on this
   * to move each bar after a preset is applied.
   */
  List<VerticalSeekBar> bandSeekBars = new ArrayList<>();

  @BindView(R.id.toolbar)
  protected Toolbar toolbar;

  @BindView(R.id.equalizer_enabled)
  protected SwitchCompat enabledSwitch;

  @BindView(R.id.preset_spinner)
  protected AppCompatSpinner presetSpinner;

  @BindView(R.id.bands_container)
  protected LinearLayout bandsContainer;

  @BindView(R.id.bass_boost_enabled)
  protected SwitchCompat bassBoostEnabledSwitch;

  @BindView(R.id.bass_boost_seek_bar)
  protected AppCompatSeekBar bassBoostSeekBar;

  private Equalizer equalizer;

  /**
   * Maps the band's signed level range onto a seek bar range that starts at zero: max is high
   * minus low and progress is level minus low. For example, a range of -1500..1500 gives max 3000,
   * and a saved level of 300 becomes progress 1800.
   */
  private VerticalSeekBar createBandSeekBar(
      TextView label, short lowBandLevel, short highBandLevel, short id) {
    LayoutParams params = new LayoutParams(0, 0);
    params.gravity = Gravity.CENTER;

    VerticalSeekBar seekBar = new VerticalSeekBar(this);
    seekBar.setId(id);
    seekBar.setLayoutParams(params);
    seekBar.setRotationAngle(VerticalSeekBar.ROTATION_ANGLE_CW_270);
    seekBar.setMax(highBandLevel - lowBandLevel);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      seekBar.setSplitTrack(false);
    }

    // Integer average used as the default when no level is saved for this band; for -1500 and 1500
    // it is 0, giving a centered bar.
    var averageBandLevel = (lowBandLevel + highBandLevel) / 2;
    // The preference key is the band index as a decimal string, for example "0" for the first
    // band.
    var savedBandLevel = getEqualizerPrefs().getInt(String.valueOf(id), averageBandLevel);

    seekBar.setProgress(savedBandLevel - lowBandLevel);
    label.setText(String.valueOf(savedBandLevel));

    // The listener is attached only after the initial progress is set, so loading the saved value
    // neither writes it back nor resets the preset spinner.
    seekBar.setOnSeekBarChangeListener(createBandSeekBarListener(label, lowBandLevel, id));

    return seekBar;
  }

  private VerticalSeekBarWrapper createBandContainer(VerticalSeekBar seekBar) {
    // Weight 15 against the labels' weight 1 gives almost all of a column's height to the seek
    // bar.
    LayoutParams params =
        new LayoutParams(
            LayoutParams.WRAP_CONTENT, 0, 15);
    params.gravity = Gravity.CENTER;

    VerticalSeekBarWrapper vertical = new VerticalSeekBarWrapper(this);
    vertical.setLayoutParams(params);
    vertical.addView(seekBar);

    return vertical;
  }

  private TextView createLabel(String text) {
    LayoutParams params =
        new LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
    params.gravity = Gravity.CENTER;

    TextView textView = new TextView(this);
    textView.setLayoutParams(params);
    textView.setText(text);
    textView.setGravity(Gravity.CENTER);

    return textView;
  }


  private void showEqualizerUnavailable() {
    enabledSwitch.setEnabled(false);
    presetSpinner.setVisibility(View.INVISIBLE);
    // The message goes into the same container the band columns would use, so the user sees it in
    // place of the bands.
    bandsContainer.addView(createLabel(getString(R.string.equalizer_not_available)));
  }

  private void setupEqualizerBands() {
    short bands = equalizer.getNumberOfBands();
    short minEQLevel = equalizer.getBandLevelRange()[0];
    short maxEQLevel = equalizer.getBandLevelRange()[1];

    // Builds one column per band the Equalizer reports, in band index order, which keeps
    // bandSeekBars indices equal to band numbers.
    for (short i = 0; i < bands; i++)
    {
      // Band frequency
      TextView lowerEqualizerLabel =
              createLabel(String.format("%d Hz", equalizer.getCenterFreq(i) / 1000));


      var bandCurrentValueTextView = createLabel("");

      var seekBar = createBandSeekBar(bandCurrentValueTextView, minEQLevel, maxEQLevel, i);
      bandSeekBars.add(seekBar);
      VerticalSeekBarWrapper seekBarContainer = createBandContainer(seekBar);


      LinearLayout vertical = createVerticalLayout(
              bandCurrentValueTextView,
              seekBarContainer,
              lowerEqualizerLabel);

      bandsContainer.addView(vertical);
    }

    // Presets
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item);
    // Manual sits at spinner position 0, which shifts every equalizer preset up by one; preset n
    // is at position n + 1.
    adapter.add(getString(R.string.manual));
    for (short i = 0; i < equalizer.getNumberOfPresets(); i++) {
      adapter.add(equalizer.getPresetName(i));
    }
    presetSpinner.setAdapter(adapter);
    // The stored position is restored before the listener is attached; the default 0 means manual.
    presetSpinner.setSelection(getEqualizerPrefs().getInt("preset", 0));

    presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // For an ArrayAdapter the item id equals its position, so id is the spinner position saved
        // here and converted back to a preset index below.
        getEqualizerPrefs().edit().putInt("preset", (int)id).apply();
        // Choosing manual leaves the equalizer and the bars as they are; only a real preset
        // changes band levels.
        if (id != 0) {
          // realmente alterado preset
          equalizer.usePreset((short) (id - 1)); // Se não for 0, define o preset

          // cada barra de progresso para o nível correspondente
          for (int i = 0; i < bandSeekBars.size(); i++) {
            // These calls are not from the user, so the band listener updates each label and saved
            // level but does not switch the spinner back to manual.
            bandSeekBars.get(i).setProgress(equalizer.getBandLevel((short)i) - minEQLevel);
          }
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });
  }

  /**
   * Creating and releasing a throwaway BassBoost checks whether the effect can be made at all. If
   * it throws, the saved flag is forced off and both controls are disabled before they are filled
   * in below.
   */
  private void setupBassBoost() {
    try {
      // verifica se o Bass Boost está disponível
      BassBoost probe = new BassBoost(-1, getTaskId());
      probe.setEnabled(false);
      probe.release();
    } catch (RuntimeException e) {
      getEqualizerPrefs().edit().putBoolean("bass-boost", false).apply();
      bassBoostEnabledSwitch.setEnabled(false);
      bassBoostSeekBar.setEnabled(false);
      e.printStackTrace();
    }

    // The checked state is set before the listener is attached, so restoring it does not write the
    // preference again.
    bassBoostEnabledSwitch.setChecked(getEqualizerPrefs().getBoolean("bass-boost", false));
    bassBoostEnabledSwitch.setOnCheckedChangeListener(
            (button, state) -> onBassBoostToggled(button, state));
    // 1000 matches the 0 to 1000 strength range that BassBoost accepts, so the seek bar value can
    // be stored as a strength directly.
    bassBoostSeekBar.setMax(1000);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      bassBoostSeekBar.setSplitTrack(false);
    }

    bassBoostSeekBar.setProgress(getEqualizerPrefs().getInt("bass-boost-strength", 0));
    bassBoostSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for every change, including the restore above, and saves the raw progress as the
        // strength.
        getEqualizerPrefs().edit().putInt("bass-boost-strength", progress).apply();
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });
  }

  /**
   * On failure, equalizer stays null and the saved enabled flag is forced off; onCreate uses that
   * null to choose the unavailable view.
   */
  private void initEqualizer() {
    try {
      equalizer = new Equalizer(-1, getTaskId());
      // This instance is only queried for band and preset data and is kept disabled; the switch
      // below writes a preference and does not touch it.
      equalizer.setEnabled(false);
    } catch (RuntimeException e) {
      getEqualizerPrefs().edit().putBoolean("enabled", false).apply();
      e.printStackTrace();
    }

    enabledSwitch.setChecked(getEqualizerPrefs().getBoolean("enabled", false));
    enabledSwitch.setOnCheckedChangeListener(
            (button, state) -> onEqualizerToggled(button, state));
  }

  /**
   * Stacks the current value on top, the seek bar in the middle and the frequency label at the
   * bottom; weight 1 gives each column an equal share of the container's width.
   */
  private LinearLayout createVerticalLayout(TextView bandCurrentValueTextView, View seekBarContainer, TextView frequencyTextView) {
    LinearLayout vertical = new LinearLayout(this);
    vertical.setOrientation(LinearLayout.VERTICAL);
    LayoutParams params = new LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT, 1f);
    vertical.setLayoutParams(params);
    vertical.addView(bandCurrentValueTextView);
    vertical.addView(seekBarContainer);
    vertical.addView(frequencyTextView);

    return vertical;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_equalizer);
    ButterKnife.bind(this);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle(R.string.equalizer_settings);

    // Both setup calls must run after ButterKnife.bind, because they use the bound switches and
    // seek bars.
    setupBassBoost();
    initEqualizer();

    // The Equalizer is created inside initEqualizer, so this check must come after that call.
    if (equalizer == null) {
      showEqualizerUnavailable();
    } else {
      setupEqualizerBands();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Releases the audio effect held since onCreate. Clearing the field keeps a later call from
    // releasing it twice.
    if (equalizer != null) {
      equalizer.release();
      equalizer = null;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar's up arrow has the home id; it acts like the back button.
    if(item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }

    return false;
  }

  private SeekBar.OnSeekBarChangeListener createBandSeekBarListener(
      TextView label, short lowBandLevel, short band) {
    return new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // A drag by the user means the bands no longer follow a preset, so the spinner returns to
        // manual without animating.
        if (fromUser) {
          presetSpinner.setSelection(0, false);
        }
        // Converts progress back into a level: with low -1500, progress 1800 shows and saves 300
        // under the band's index key.
        label.setText(String.valueOf(lowBandLevel + progress));
        getEqualizerPrefs().edit().putInt(String.valueOf(band), lowBandLevel + progress).apply();
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {}

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {}
    };
  }

  /**
   * Keys in this file are the band indexes as strings, "preset", "enabled", "bass-boost" and
   * "bass-boost-strength".
   */
  private SharedPreferences getEqualizerPrefs() {
    return getSharedPreferences("equalizer-settings", MODE_PRIVATE);
  }

  private void onBassBoostToggled(CompoundButton button, boolean checked) {
    getEqualizerPrefs().edit().putBoolean("bass-boost", checked).apply();
  }


  private void onEqualizerToggled(CompoundButton button, boolean checked) {
    getEqualizerPrefs().edit().putBoolean("enabled", checked).apply();
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    // Passes the base context through DeviceInfo.wrapContext before the activity is attached to
    // it.
    super.attachBaseContext(DeviceInfo.wrapContext(newBase));
  }
}
