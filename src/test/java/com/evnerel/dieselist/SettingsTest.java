/*
 * Tests the settings screen, reached from the home menu once the PIN has been typed, along with
 * the screens its rows start and how the notification switches read back from the shared
 * preferences. Before each test a new user is logged in through Screens.logIn, and the preferences
 * record the tutorials as seen and a saved PIN. openSettings starts the app, types that PIN on the
 * keypad fragment and picks the settings item. clickRow taps one row and returns the intent it
 * started, which the tests then open with Screens.open.
 */
package com.evnerel.dieselist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.evnerel.dieselist.app.DieselistInterceptor;
import com.evnerel.dieselist.fragment.AccountFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The settings hub reached from the home screen, the screens that its rows open, and the notification preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{

  /**
   * The saved PIN and the digits typed on the keypad both come from this constant, so they always
   * agree.
   */
  private static final String PIN = "2468";

  private SharedPreferences preferences;

  /**
   * A user who has signed up at the back-end, whom the app remembers as logged in, the way LogInActivity does, and who
   * has created his PIN.
   */
  @Before
  public void logIn()
      throws Exception
  {
    // The remainder keeps at most eight digits of nanoTime, e.g. "set12345678", so each run gets a
    // new nickname.
    Screens.logIn("set" + System.nanoTime() % 100000000);
    preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    // commit writes at once, before the app reads these preferences on start.
    preferences.edit().putBoolean("haveSeenTutorials", true).putString("savedPin", PIN).commit();
  }

  @Test
  public void theHubOpensEachOfItsRows()
      throws Exception
  {
    final Activity settings = openSettings();
    // The version row must show the Settings_version string formatted with the version given here.
    assertEquals(settings.getString(R.string.Settings_version, "4.1.16"), ((TextView) settings.findViewById(R.id.version)).getText().toString());

    // Every row is tapped on the same settings activity, and each tap's intent is checked and
    // opened before the next tap.
    assertTrue(Screens.open(clickRow(settings, R.id.notification, NotificationsActivity.class)) instanceof NotificationsActivity);
    assertTrue(Screens.open(clickRow(settings, R.id.lockpass, LockPassActivity.class)) instanceof LockPassActivity);
    assertTrue(Screens.open(clickRow(settings, R.id.tutorial, TutorielActivity.class)) instanceof TutorielActivity);
    final Activity about = Screens.open(clickRow(settings, R.id.termAndCondition, AboutActivity.class));
    assertNotNull(PinLockTest.findText(about.getWindow().getDecorView(), about.getString(R.string.About_terms)));

    final Activity account = Screens.open(clickRow(settings, R.id.account, AccountActivity.class));
    // The account screen hosts AccountFragment in fragmentContainer, which must show all four
    // account rows.
    assertTrue(((FragmentActivity) account).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof AccountFragment);
    for (int row : new int[] { R.id.profile, R.id.password, R.id.merge_account, R.id.delete_account })
    {
      assertEquals(View.VISIBLE, account.findViewById(row).getVisibility());
    }

    // The policy row views a web page through ACTION_VIEW rather than starting one of the app's
    // activities.
    settings.findViewById(R.id.policy).performClick();
    final Intent policy = shadowOf(settings).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, policy.getAction());
    assertEquals(Uri.parse("https://app.example/static/confidential_policy.html"), policy.getData());

    // Logout is only checked for a listener, not clicked.
    assertTrue(settings.findViewById(R.id.logout).hasOnClickListeners());
  }

  @Test
  public void theNotificationPreferencesAreReadBack()
      throws Exception
  {
    final Activity notifications = Screens.open(clickRow(openSettings(), R.id.notification, NotificationsActivity.class));
    // Like notifications start out enabled.
    assertTrue(SettingsActivity.isLikeNotificationEnabled(preferences));

    // Switching likes off changes only that reading; comments and all stay on.
    PinLockTest.clickPreference(notifications, R.string.pref_like_notifications);
    assertFalse(SettingsActivity.isLikeNotificationEnabled(preferences));
    assertTrue(SettingsActivity.isCommentNotificationEnabled(preferences));
    assertTrue(SettingsActivity.isAllNotificationEnabled(preferences));

    PinLockTest.clickPreference(notifications, R.string.pref_all_notifications);
    // With all notifications off, the four specific preferences are disabled in the fragment.
    assertFalse(SettingsActivity.isAllNotificationEnabled(preferences));
    final PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((FragmentActivity) notifications).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    for (String key : new String[] { "dieseNotifications", "confirmationNotifications", "commentNotifications", "likeNotifications" })
    {
      assertFalse(fragment.findPreference(key).isEnabled());
    }
  }

  /**
   * Starts the app, types the PIN that it asks for, and opens the settings from the menu of the home screen.
   */
  private static Activity openSettings()
      throws Exception
  {
    final Activity home = Screens.start();
    // The keypad is the fragment under DieselistInterceptor.PIN_CODE_TAG that the home screen
    // shows when it starts.
    final View keypad = ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag(DieselistInterceptor.PIN_CODE_TAG).getView();
    for (char digit : PIN.toCharArray())
    {
      // Digit buttons are found by resource name, e.g. '2' looks up the id "digit2".
      keypad.findViewById(home.getResources().getIdentifier("digit" + digit, "id", home.getPackageName())).performClick();
      // 50 ms of looper time lets each press settle before the next.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
    // A further second runs the work posted after the last digit.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

    final Toolbar toolbar = home.findViewById(R.id.toolbar);
    // performIdentifierAction returns true only when the settings item was handled.
    assertTrue(toolbar.getMenu().performIdentifierAction(R.id.settings, 0));
    return Screens.open(shadowOf(home).getNextStartedActivity());
  }

  /**
   * Taps the row, and returns the intent that it started, of the activity class.
   */
  private static Intent clickRow(Activity activity, int row, Class<? extends Activity> activityClass)
  {
    activity.findViewById(row).performClick();
    final Intent intent = shadowOf(activity).getNextStartedActivity();
    // The started intent must name the expected activity class, and it is returned for the caller
    // to open.
    assertEquals(activityClass.getName(), intent.getComponent().getClassName());
    return intent;
  }

}
