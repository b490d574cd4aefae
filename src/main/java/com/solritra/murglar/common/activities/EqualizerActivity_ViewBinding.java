package com.solritra.murglar.common.activities;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;

import binding.ViewUtils;

import com.solritra.murglar.R;

/**
 * Fills the equalizer screen's view fields from its layout. Each id must exist in
 * activity_equalizer with the listed type.
 */
public class EqualizerActivity_ViewBinding implements Unbinder {
  private EqualizerActivity target;

  public EqualizerActivity_ViewBinding(EqualizerActivity target, View source) {
    this.target = target;

    target.toolbar = ViewUtils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // The layout ids use snake case here, while other ids are camel case. The id names must match
    // exactly.
    target.enabledSwitch = ViewUtils.findRequiredViewAsType(source, R.id.equalizer_enabled_switch, "field 'enabledSwitch'", SwitchCompat.class);
    target.presetSpinner = ViewUtils.findRequiredViewAsType(source, R.id.presetSpinner, "field 'presetSpinner'", AppCompatSpinner.class);
    target.bandsContainer = ViewUtils.findRequiredViewAsType(source, R.id.bandsContainer, "field 'bandsContainer'", LinearLayout.class);
    target.bassBoostEnabledSwitch = ViewUtils.findRequiredViewAsType(source, R.id.bass_boost_enabled_switch, "field 'bassBoostEnabledSwitch'", SwitchCompat.class);
    target.bassBoostSeekBar = ViewUtils.findRequiredViewAsType(source, R.id.bass_boost_progress, "field 'bassBoostSeekBar'", AppCompatSeekBar.class);
  }
}
