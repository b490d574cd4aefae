/*
 * Tests of the user-agreement gate at launch. On the first start a dialog appears. The positive
 * button stores "agreement-accepted" in the default shared preferences and starts MusicActivity.
 * The negative button finishes without storing, and the dialog returns at the next start. When
 * true is already stored, the dialog is skipped. The last test checks that constructing a
 * SessionManager leaves a stored logged-in session as it was. startAndGetDialog builds the
 * activity, drains the main looper and returns the latest dialog.
 */
package com.solritra.murglar.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import account.LoginState;
import account.UserProfile;
import app.auth.SecureSessionStore;
import app.auth.SessionManager;
import mpegts2.SystemUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

  private SplashActivity activity;

  private AlertDialog startAndGetDialog() {
    // Also assigns the activity field, which the tests read after calling this.
    activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
    // Drains the main looper so that a posted dialog has been shown before ShadowDialog is asked.
    shadowOf(Looper.getMainLooper()).idle();
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static boolean isAccepted() {
    return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        .getBoolean("agreement-accepted", false);
  }

  @Test
  public void acceptStoresTheChoiceAndOpensTheMainScreen() {
    AlertDialog dialog = startAndGetDialog();
    assertTrue(dialog.isShowing());
    assertEquals("User agreement", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(isAccepted());
    Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(MusicActivity.class.getName(), next.getComponent().getClassName());
  }

  @Test
  public void declineClosesTheAppAndTheDialogComesBack() {
    AlertDialog dialog = startAndGetDialog();
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(activity.isFinishing());
    assertFalse(isAccepted());
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

    // A second build produces a new dialog instance, shown again because nothing was stored.
    AlertDialog again = startAndGetDialog();
    assertTrue(again != dialog && again.isShowing());
  }

  @Test
  public void laterStartsGoStraightToTheMainScreen() {
    // commit() writes synchronously, so the flag is stored before the activity starts.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        .edit().putBoolean("agreement-accepted", true).commit();

    activity = Robolectric.buildActivity(SplashActivity.class).setup().get();

    assertNull(ShadowDialog.getLatestDialog());
    assertTrue(activity.isFinishing());
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(MusicActivity.class.getName(), next.getComponent().getClassName());
  }

  @Test
  public void aStoredSessionStaysSignedInAtTheNextStart() {
    // The profile, token and state are written before a SessionManager is constructed, so that the
    // assertions show construction kept them.
    SecureSessionStore store = new SecureSessionStore(SystemUtils.createGson(), RuntimeEnvironment.getApplication());
    store.setProfile(new UserProfile());
    store.setSessionToken("token");
    store.setLoginState(LoginState.LOGGED_IN);

    new SessionManager(RuntimeEnvironment.getApplication());

    assertEquals(LoginState.LOGGED_IN, store.getLoginState());
    assertEquals("token", store.getSessionToken());
  }
}
