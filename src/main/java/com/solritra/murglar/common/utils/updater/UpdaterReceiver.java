/*
 * Handles PackageInstaller status broadcasts. When the installer needs a user action, it launches
 * the confirmation intent the installer supplies. Success is ignored. Any other status shows a
 * long toast that joins a fixed failure string with the installer's status message.
 */
package com.solritra.murglar.common.utils.updater;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.widget.Toast;

import com.solritra.murglar.R;

import mpegts2.DeviceInfo;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class UpdaterReceiver extends BroadcastReceiver {
    private void showErrorToast(Context context, String message) {
        String text = DeviceInfo.getString(R.string.update_install_failed);

        if (message != null) {
            // With a message, the toast reads the failure text, a newline, then the message; a
            // null message leaves the failure text on its own.
            text = String.format("%s\n%s", text, message);
        }

        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Integer.MIN_VALUE matches no installer status, so an intent that lacks EXTRA_STATUS
        // falls through to the error toast.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Integer.MIN_VALUE);

        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                Intent install = intent.getParcelableExtra(Intent.EXTRA_INTENT);

                // The context handed to a receiver need not be an activity, and starting an
                // activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(install);
                } catch (Exception e) {
                    e.printStackTrace();
                    showErrorToast(context, e.getMessage());
                }
                break;
            }
            case PackageInstaller.STATUS_SUCCESS:
                break;
            default:
                showErrorToast(
                        context,
                        intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                );
        }
    }
}
