/*
 * Copies the equalizer screen's toolbar, switches, spinner, band container and bass-boost seek bar
 * from the inflated layout into EqualizerActivity's fields, and clears them in unbind. The shared
 * target reference is cleared first, so a second unbind call throws.
 */
package com.solritra.murglar.common.activities;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solritra.murglar.R;

public class EqualizerActivity_ViewBinding implements Unbinder {
  private EqualizerActivity target;

  /**
   * Each lookup is required: a missing id or a view of a different class throws, and the quoted
   * field text names the field in that error.
   */
  public EqualizerActivity_ViewBinding(EqualizerActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.enabledSwitch = Utils.findRequiredViewAsType(source, R.id.equalizer_enabled, "field 'enabledSwitch'", SwitchCompat.class);
    target.presetSpinner = Utils.findRequiredViewAsType(source, R.id.preset_spinner, "field 'presetSpinner'", AppCompatSpinner.class);
    target.bandsContainer = Utils.findRequiredViewAsType(source, R.id.bands_container, "field 'bandsContainer'", LinearLayout.class);
    target.bassBoostEnabledSwitch = Utils.findRequiredViewAsType(source, R.id.bass_boost_enabled, "field 'bassBoostEnabledSwitch'", SwitchCompat.class);
    target.bassBoostSeekBar = Utils.findRequiredViewAsType(source, R.id.bass_boost_seek_bar, "field 'bassBoostSeekBar'", AppCompatSeekBar.class);
  }

  @Override
  public void unbind() {
    // The local copy lets the fields be nulled after the shared reference is cleared; each field
    // bound above must also be nulled here.
    EqualizerActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.enabledSwitch = null;
    target.presetSpinner = null;
    target.bandsContainer = null;
    target.bassBoostEnabledSwitch = null;
    target.bassBoostSeekBar = null;
  }
}
