/*
 * Routes app launch through a one-time agreement. If the saved flag is set, it opens MusicActivity
 * and closes itself; otherwise it shows a dialog that cannot be dismissed. Yes saves the flag and
 * continues; No only closes the splash.
 */
package com.solritra.murglar.common.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.solritra.murglar.R;

import mpegts2.DeviceInfo;

public class SplashActivity extends AppCompatActivity {

  @Override
  protected void onStart() {
    super.onStart();
    // Read on every onStart, so the dialog shows again each time the screen starts until the user
    // accepts.
    boolean agreementAccepted = PreferenceManager.getDefaultSharedPreferences(this)
        .getBoolean("agreement-accepted", false);

    Intent activityIntent = new Intent(this, MusicActivity.class);
    // Clear-top with single-top reuses a MusicActivity already in the task, and finishes
    // activities above it, instead of stacking a second copy.
    activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    if (agreementAccepted) {
      startActivity(activityIntent);
      finish();
    } else {
      // Not cancelable, so back or an outside tap cannot close the dialog; one of the two buttons
      // must be chosen.
      var dialogAlertBuilder = new AlertDialog.Builder(this)
          .setCancelable(false)
          .setTitle(getString(R.string.agreement_dialog_title))
          .setMessage(Html.fromHtml(getResources().getString(R.string.agreement_dialog_text)))
          .setPositiveButton(getString(R.string.yes), (dialog, which) -> onAgreementAccepted(activityIntent, dialog, which))
          .setNegativeButton(getString(R.string.no), (dialog, which) -> onAgreementDeclined(dialog, which));

      dialogAlertBuilder.show();
    }
  }

  private void onAgreementAccepted(Intent activityIntent, DialogInterface dialogInterface, int button) {
    // The flag is saved before navigating, so later launches skip the dialog.
    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("agreement-accepted", true).apply();
    startActivity(activityIntent);
    finish();
  }

  private void onAgreementDeclined(DialogInterface dialogInterface, int button) {
    // Declining saves nothing, so the agreement is asked again next time.
    finish();
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(DeviceInfo.wrapContext(newBase));
  }
}
