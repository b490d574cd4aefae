/*
 * Launch entry point that gates the app behind a one-time agreement dialog. Once the acceptance
 * flag is stored in default preferences, every start forwards straight to MusicActivity. On every
 * path that leaves the screen, this activity finishes itself and does not remain in the back
 * stack.
 */
package com.solritra.murglar.common.activities;

import android.content.Context;
import android.content.Intent;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.solritra.murglar.R;

import mpegts2.DeviceInfo;

public class MainActivity extends AppCompatActivity
{
    @Override
    public void attachBaseContext(final Context newBase)
    {
        // Resources and strings this activity reads resolve through the context returned by
        // DeviceInfo.wrapContext.
        super.attachBaseContext(DeviceInfo.wrapContext(newBase));
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The flag defaults to false, so a fresh install shows the dialog.
        boolean agreementAccepted = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("agreement-accepted", false);
        final Intent intent = new Intent(this, MusicActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (!agreementAccepted)
        {
            // Because the dialog is not cancelable, back or an outside tap cannot dismiss it, and
            // the user must either accept or exit.
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(getString(R.string.agreement_dialog_title))
                    .setMessage(Html.fromHtml(getResources().getString(R.string.agreement_dialog_content)))
                    .setPositiveButton(getString(R.string.agreement_dialog_accept),
                            (dialog, which) ->
                            {
                                // apply writes to disk asynchronously, but the in-memory
                                // preference is updated at once, so the next onStart reads true.
                                PreferenceManager.getDefaultSharedPreferences(this).edit()
                                        .putBoolean("agreement-accepted", true).apply();
                                startActivity(intent);
                                finish();
                            })
                    .setNegativeButton(getString(R.string.agreement_dialog_exit),
                            (dialog, which) -> finish()).show();
        }
        else
        {
            startActivity(intent);
            finish();
        }
    }
}
