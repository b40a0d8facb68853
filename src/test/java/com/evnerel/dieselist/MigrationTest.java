/*
 * Checks the migration that runs when the app opens for an account marked as a validated earlier
 * sign-in while Firebase holds another user. The test logs in through CalendarTest, marks the
 * preferences through LogInActivity, and signs in a throwaway Firebase user. It then starts the
 * app, waits for the Firebase uid to become the dieser id, and requires that the latest dialog is
 * no longer showing.
 */
package com.evnerel.dieselist;

import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.DieselistBackend;

/**
 * The migration that the calendar runs for a former Facebook account, whose Firebase user is not yet the
 * dieser's (the former dieses becoming folders is in CalendarTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MigrationTest
{

  @Test
  public void theFirebaseUserOfAFormerFacebookAccountBecomesTheDieserOnceTheCalendarOpens()
      throws Exception
  {
    final long dieserId = CalendarTest.logIn();
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    LogInActivity.loggedInWithFacebook(preferences);
    LogInActivity.validateFacebookAccount(preferences);
    // The Firebase user of the former Facebook sign-in
    FirebaseAuth.getInstance().signInWithCustomToken(DieselistBackend.customToken("facebook-" + System.nanoTime()));
    // Lets the sign-in's main-thread callbacks run before the app starts.
    ShadowLooper.idleMainLooper();

    Screens.start();
    Screens.waitUntil(() -> String.valueOf(dieserId).equals(FirebaseAuth.getInstance().getCurrentUser().getUid()));
    ShadowLooper.idleMainLooper();
    // getLatestDialog must return a dialog here, so the migration is expected to have shown one
    // and then closed it.
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
  }

}
