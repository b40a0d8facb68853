/*
 * Follows the whole log-out path from the settings screen. A signed-in user with remembered
 * credentials confirms the log-out dialog. The test then checks that the Firebase user is gone,
 * the chat presence flag is false, every default preference is removed, and an alarm relaunches
 * the welcome screen with a cleared task. The app ends the process once it has cleared everything,
 * so a temporary SecurityManager records the exit status and turns the exit into an exception
 * while the confirmation runs. Accounts and database reads come from LogInTest's helpers.
 */
package com.evnerel.dieselist;

import static com.evnerel.dieselist.LogInTest.createAccount;
import static com.evnerel.dieselist.LogInTest.preferences;
import static com.evnerel.dieselist.LogInTest.shownDialog;
import static com.evnerel.dieselist.LogInTest.unique;
import static com.evnerel.dieselist.LogInTest.valueAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.security.Permission;
import java.util.concurrent.atomic.AtomicInteger;

import backend.DieselistBackend;

/**
 * Log out from the settings screen: everything the user had is cleared and the welcome screen comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class LogOutTest
{

  @Test
  public void aUserLogsOutFromTheSettingsAndTheWelcomeScreenComesBack()
      throws Exception
  {
    // A user who has logged in, on a device with its id, and turned the lock off; the process starts Firebase with
    // the provider of the manifest, as Android does
    Robolectric.setupContentProvider(FirebaseInitProvider.class, "fr.evnerel.dieselist.firebaseinitprovider");
    // A fixed device id is written to the secure settings so that code reading ANDROID_ID gets a
    // value.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    Screens.startBackend();
    final String mail = unique("out") + "@example.com";
    final JsonNode dieser = createAccount(mail, "secret1", unique("out"), true);
    final String id = dieser.get("id").asText();
    LogInActivity.rememberCredentials(preferences(), mail, "secret1", dieser.get("id").asLong());
    // With the lock off and the tutorials marked seen, the settings screen opens with no PIN or
    // tutorial in front of it.
    preferences().edit().putBoolean("lockpass", false).putBoolean("haveSeenTutorials", true).commit();
    FirebaseAuth.getInstance().signInWithCustomToken(DieselistBackend.customToken(id));
    // Signing in with a custom token is asynchronous; the settings screen is only opened once the
    // user is present.
    Screens.waitUntil(() -> FirebaseAuth.getInstance().getCurrentUser() != null);

    final Activity settings = Screens.open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
    assertFalse(settings.isFinishing());
    // This click only shows the confirmation dialog. The exit comes from the dialog's positive
    // button, so the manager can be installed after this line.
    Screens.click(settings.findViewById(R.id.logout));

    // The application ends itself once all is cleared: the exit is stopped here, so that the test can look
    final AtomicInteger exitStatus = new AtomicInteger(-1);
    // The empty checkPermission grants every other check, so the test runner and Robolectric keep
    // working; only the exit is refused.
    System.setSecurityManager(new SecurityManager()
    {
      @Override
      public void checkPermission(Permission permission)
      {
      }

      @Override
      public void checkExit(int status)
      {
        exitStatus.set(status);
        // Throwing from checkExit stops the process from ending; the exception unwinds the app's
        // own code path instead.
        throw new SecurityException("The application exits");
      }
    });
    try
    {
      shownDialog(settings.getString(R.string.Signin_dialog_askloggingOut)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      // -1 stands for "not exited yet", so the wait ends as soon as any status is recorded.
      Screens.waitUntil(() -> exitStatus.get() != -1);
    }
    finally
    {
      // Removing the manager is itself a permission check, which the empty checkPermission grants.
      // Running it in finally restores normal exits even if the wait fails.
      System.setSecurityManager(null);
    }

    assertEquals(2, exitStatus.get());
    assertNull(FirebaseAuth.getInstance().getCurrentUser());
    assertEquals(false, valueAt("chat", "users", id, "is_online"));
    // All keys are gone, not just the credentials: the lock and tutorial flags set above are
    // removed too.
    assertTrue(preferences().getAll().isEmpty());
    // The relaunch is read from the next scheduled alarm's PendingIntent, which keeps the intent
    // the app built.
    final ShadowAlarmManager.ScheduledAlarm relaunch = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    final Intent welcome = shadowOf(relaunch.operation).getSavedIntent();
    assertEquals(DisclaimerActivity.class.getName(), welcome.getComponent().getClassName());
    // FLAG_ACTIVITY_CLEAR_TASK is tested as a bit, since other flags may be set alongside it.
    assertTrue((welcome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    final Activity disclaimer = Screens.open(welcome);
    assertFalse(disclaimer.isFinishing());
  }

}
