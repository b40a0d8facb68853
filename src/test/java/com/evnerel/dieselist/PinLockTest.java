/*
 * Covers the PIN lock for a remembered, logged-in user. It checks creating and confirming a PIN on
 * the first screen that needs one, and entering it when the app returns from the background: as a
 * fragment overlay on most screens, or as a separate PinCodeActivity on the action editor. It also
 * checks that wrong PINs are counted and that LockPassActivity changes or switches off the lock.
 * Activities are built through Robolectric controllers kept in a list, so leaveAndComeBack can
 * stop them all, let time pass and resume the top one; that return is what brings the lock back.
 * The PIN is stored under savedPin, and keypad taps resolve digit view ids by name.
 */
package com.evnerel.dieselist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.evnerel.dieselist.app.DieselistInterceptor;
import com.evnerel.dieselist.fragment.LockPassFragment;
import com.evnerel.dieselist.fragment.PinCodeFragment;
import com.evnerel.dieselist.viewmodel.ActionViewModel;
import com.evnerel.dieselist.viewmodel.FolderViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The PIN lock: its creation forced on the first screen that requires it, its input when the app comes back from the
 * background, its change and its switch in the lock settings, and their rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest
{

  /**
   * Four digits, one for each of the four bubbles that assertBubblesEmpty checks.
   */
  private static final String PIN = "2468";

  /**
   * Set in the setup, before any test runs.
   */
  private SharedPreferences preferences;

  /** The screens shown by the test, so that the user can leave the app and come back. */
  private final List<ActivityController<? extends Activity>> shown = new ArrayList<>();

  /**
   * A user who has signed up at the back-end and whom the app remembers as logged in, the way LogInActivity does.
   */
  @Before
  public void logIn()
      throws Exception
  {
    // The nanoTime suffix gives each test its own user.
    Screens.logIn("pin" + System.nanoTime() % 100000000);
    preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    // The tutorials are marked seen before any screen starts.
    preferences.edit().putBoolean("haveSeenTutorials", true).commit();
  }

  @Test
  public void theFirstScreenThatRequiresThePinHasItCreatedThenConfirmed()
      throws Exception
  {
    final Activity create = Screens.start();
    // No PIN is stored yet, so the first screen is the creation keypad.
    assertTitle(create, R.string.PinCode_createPin);

    typePin(create, PIN);
    final Activity confirm = Screens.open(shadowOf(create).getNextStartedActivity());
    assertTitle(confirm, R.string.PinCode_confirmPin);
    // Nothing is saved after the first entry; the PIN is stored only once the confirmation
    // matches.
    assertFalse(PinCodeFragment.hasSavedPin(preferences));

    typePin(confirm, PIN);
    // The PIN is stored as plain text under savedPin, the key the other tests write directly.
    assertEquals(PIN, preferences.getString("savedPin", null));
    final Intent home = shadowOf(confirm).getNextStartedActivity();
    assertTrue(confirm.isFinishing());
    assertTrue(create.isFinishing());
    assertTrue(Screens.open(home) instanceof HomeActivity);
  }

  @Test
  public void aConfirmationThatDiffersFromTheNewPinIsRefused()
      throws Exception
  {
    final Activity create = Screens.start();
    typePin(create, PIN);
    final Activity confirm = Screens.open(shadowOf(create).getNextStartedActivity());

    typePin(confirm, "1357");
    // A mismatch saves nothing, keeps the screen open, and empties the bubbles for another try.
    assertFalse(PinCodeFragment.hasSavedPin(preferences));
    assertFalse(confirm.isFinishing());
    assertNull(shadowOf(confirm).getNextStartedActivity());
    assertBubblesEmpty(confirm.getWindow().getDecorView());

    typePin(confirm, PIN);
    assertEquals(PIN, preferences.getString("savedPin", null));
    assertTrue(confirm.isFinishing());
  }

  @Test
  public void theAppBackFromTheBackgroundAsksForThePinOverTheScreen()
      throws Exception
  {
    // Writing savedPin directly skips the creation flow, so the launch asks for the PIN at once.
    preferences.edit().putString("savedPin", PIN).commit();
    final Activity home = show(launcherIntent());
    typePin(pinOverlay(home).getView(), PIN);
    // A correct PIN removes the overlay fragment, so the lookup by tag returns null.
    assertNull(pinOverlay(home));

    leaveAndComeBack();
    final Fragment overlay = pinOverlay(home);
    assertNotNull(overlay);
    assertEquals(home.getString(R.string.PinCode_inputPin), ((TextView) overlay.getView().findViewById(R.id.textTitle)).getText().toString());
    // Coming back clears the entered state, so the PIN must be typed again.
    assertFalse(PinCodeFragment.hasEnteredPin(preferences));

    // Back leads out of the app, not past the PIN
    home.onBackPressed();
    // Back starts the home screen and leaves the overlay in place, so the screen behind it can't
    // be reached.
    assertTrue(shadowOf(home).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    assertNotNull(pinOverlay(home));

    typePin(overlay.getView(), PIN);
    assertNull(pinOverlay(home));
    assertTrue(PinCodeFragment.hasEnteredPin(preferences));
    assertFalse(home.isFinishing());
  }

  @Test
  public void theAppBackFromTheBackgroundOnTheActionEditorAsksForThePinOnItsOwnScreen()
      throws Exception
  {
    preferences.edit().putString("savedPin", PIN).commit();
    // Home is unlocked first, so the action editor opens without a PIN.
    typePin(pinOverlay(show(launcherIntent())).getView(), PIN);
    final FolderViewModel folder = new FolderViewModel();
    folder.setSex("M");
    folder.setNickname("bob");
    // The editor gets an empty action and a folder with a sex and a nickname set.
    final Activity addAction = show(new Intent(RuntimeEnvironment.getApplication(), AddActionActivity.class).putExtra("actionExtra", new ActionViewModel()).putExtra("folderExtra", folder));

    leaveAndComeBack();
    assertNull(pinOverlay(addAction));
    // The PIN screen is started from the application context, so it is read from the application's
    // queue rather than the editor's.
    final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(PinCodeActivity.class.getName(), started.getComponent().getClassName());
    final Activity pinCode = show(started);
    assertTitle(pinCode, R.string.PinCode_inputPin);

    // Back leads out of the app, not past the PIN
    pinCode.onBackPressed();
    assertTrue(shadowOf(pinCode).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    // Back on the PIN screen goes home without closing it.
    assertFalse(pinCode.isFinishing());

    typePin(pinCode, PIN);
    assertTrue(pinCode.isFinishing());
    // Only the PIN screen closes; the editor underneath stays.
    assertFalse(addAction.isFinishing());
  }

  @Test
  public void aWrongPinIsRefusedAndCounted()
      throws Exception
  {
    preferences.edit().putString("savedPin", PIN).commit();
    final Activity home = show(launcherIntent());
    final View keypad = pinOverlay(home).getView();

    typePin(keypad, "1111");
    assertNotNull(pinOverlay(home));
    // One wrong entry adds one to the failure count, which starts at 0 when the key is absent.
    assertEquals(1, preferences.getLong(PinCodeFragment.UNLOCK_FAILLURE_PREFERENCE_KEY, 0));
    assertFalse(PinCodeFragment.hasEnteredPin(preferences));
    assertBubblesEmpty(keypad);

    typePin(keypad, PIN);
    assertNull(pinOverlay(home));
  }

  @Test
  public void theLockSettingsChangeThePin()
      throws Exception
  {
    preferences.edit().putString("savedPin", PIN).commit();
    final Activity lockPass = show(new Intent(RuntimeEnvironment.getApplication(), LockPassActivity.class));
    clickPreference(lockPass, R.string.pref_lockpass_change);
    final Activity reset = show(shadowOf(lockPass).getNextStartedActivity());
    assertTitle(reset, R.string.PinCode_resetPin);

    // The current PIN must be entered before a new one can be created.
    typePin(reset, PIN);
    final Activity create = show(shadowOf(reset).getNextStartedActivity());
    assertTitle(create, R.string.PinCode_createPin);
    typePin(create, "1357");
    final Activity confirm = show(shadowOf(create).getNextStartedActivity());
    typePin(confirm, "1357");
    assertEquals("1357", preferences.getString("savedPin", null));
    // The success message is found as a text view anywhere in the window.
    assertNotNull(findText(confirm.getWindow().getDecorView(), confirm.getString(R.string.PinCode_ChangePinOk_message)));

    // Settings opens only after a two-second delay, which is why the clock is advanced first.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(SettingsActivity.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
    assertTrue(reset.isFinishing());
    assertTrue(create.isFinishing());
    assertTrue(confirm.isFinishing());
  }

  @Test
  public void aChangeOfThePinNeedsTheCurrentOne()
      throws Exception
  {
    preferences.edit().putString("savedPin", PIN).commit();
    final Activity lockPass = show(new Intent(RuntimeEnvironment.getApplication(), LockPassActivity.class));
    clickPreference(lockPass, R.string.pref_lockpass_change);
    final Activity reset = show(shadowOf(lockPass).getNextStartedActivity());

    typePin(reset, "1357");
    // A wrong current PIN shows the mismatch message, starts nothing and keeps the stored PIN.
    assertNotNull(findText(reset.getWindow().getDecorView(), reset.getString(R.string.PinCode_PinCodeAreDifferents)));
    assertNull(shadowOf(reset).getNextStartedActivity());
    assertBubblesEmpty(reset.getWindow().getDecorView());
    assertEquals(PIN, preferences.getString("savedPin", null));
  }

  @Test
  public void theLockSettingsTurnTheLockOffAndOn()
      throws Exception
  {
    final Activity lockPass = show(new Intent(RuntimeEnvironment.getApplication(), LockPassActivity.class));
    final PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((FragmentActivity) lockPass).getSupportFragmentManager().findFragmentByTag("lockpass_fragment");
    // No lockpass value has been written, so the lock is on by default.
    assertTrue(LockPassFragment.isLockPassEnabled(preferences));

    clickPreference(lockPass, R.string.Settings_lockpass);
    assertFalse(LockPassFragment.isLockPassEnabled(preferences));
    // Turning the lock off also disables the change-PIN row.
    assertFalse(fragment.findPreference("lockpass_change").isEnabled());

    clickPreference(lockPass, R.string.Settings_lockpass);
    assertTrue(LockPassFragment.isLockPassEnabled(preferences));
    assertTrue(fragment.findPreference("lockpass_change").isEnabled());
  }

  @Test
  public void aDisabledLockNoLongerAsks()
      throws Exception
  {
    // With lockpass false, no PIN is asked for at launch even though none is stored.
    preferences.edit().putBoolean("lockpass", false).commit();
    // No PIN to create on the screens that require one
    final Activity home = show(launcherIntent());
    assertFalse(home.isFinishing());
    assertNull(shadowOf(home).getNextStartedActivity());

    // No PIN to type when the app comes back from the background
    preferences.edit().putString("savedPin", PIN).commit();
    leaveAndComeBack();
    assertNull(pinOverlay(home));
    assertFalse(home.isFinishing());
  }

  private static Intent launcherIntent()
  {
    // A launcher-style MAIN intent with an explicit class, so show can find the class from its
    // component.
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), HomeActivity.class);
  }

  /**
   * Shows the activity of the intent, and keeps it so that the user can leave the app.
   */
  private Activity show(Intent intent)
      throws Exception
  {
    // The intent must name a component, because the class is loaded from its name. setup() runs
    // create, start and resume.
    final ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    shown.add(controller);
    ShadowLooper.idleMainLooper();
    return controller.get();
  }

  /**
   * The user leaves the app with the home key, and later comes back to its screen on top.
   */
  private void leaveAndComeBack()
  {
    for (ActivityController<? extends Activity> controller : shown)
    {
      // Every screen is paused and stopped, as pressing the home key does.
      controller.pause().stop();
    }
    // One second passes in the background before the return.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // Only the top screen is started and resumed, as a return to the app does.
    shown.get(shown.size() - 1).start().resume();
    ShadowLooper.idleMainLooper();
  }

  private static Fragment pinOverlay(Activity activity)
  {
    // Null when no overlay is present, which the tests use to tell whether the app is locked.
    return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(DieselistInterceptor.PIN_CODE_TAG);
  }

  private static void assertTitle(Activity activity, int title)
  {
    assertEquals(activity.getString(title), ((TextView) activity.findViewById(R.id.textTitle)).getText().toString());
  }

  private static void assertBubblesEmpty(View keypad)
  {
    for (int index = 1; index <= 4; index++)
    {
      // The bubbles are looked up by name, imagePass1 to imagePass4, in the keypad's package.
      final ImageView bubble = keypad.findViewById(keypad.getResources().getIdentifier("imagePass" + index, "id", keypad.getContext().getPackageName()));
      // Each bubble must have been drawn from the empty-bubble shape.
      assertEquals(R.drawable.shape_pincode_bubble_empty, shadowOf(bubble.getDrawable()).getCreatedFromResId());
    }
  }

  /**
   * Taps the row of the preference screen that shows the title.
   */
  static void clickPreference(Activity activity, int title)
  {
    final PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    // The title's text view is found in the preference list. The loop below then climbs to the
    // first ancestor with a click listener, the row itself.
    View row = findText(fragment.getListView(), activity.getString(title));
    while (!row.hasOnClickListeners())
    {
      // getParent returns a ViewParent, so it is cast to View to keep climbing.
      row = (View) row.getParent();
    }
    row.performClick();
    ShadowLooper.idleMainLooper();
  }

  static View findText(View view, String text)
  {
    // The search is depth-first in child order; the first match wins, and null means no view shows
    // the text.
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
    {
      return view;
    }
    if (view instanceof ViewGroup)
    {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
      {
        final View found = findText(((ViewGroup) view).getChildAt(index), text);
        if (found != null)
        {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Taps the digits of the PIN on the keypad of the activity, and lets the animations of the keypad run.
   */
  private static void typePin(Activity activity, String pin)
  {
    typePin(activity.getWindow().getDecorView(), pin);
  }

  private static void typePin(View keypad, String pin)
  {
    for (char digit : pin.toCharArray())
    {
      // Each character becomes a view id by name; for example '2' resolves the id "digit2".
      keypad.findViewById(keypad.getResources().getIdentifier("digit" + digit, "id", keypad.getContext().getPackageName())).performClick();
      // 50 ms passes between taps, and a full second after the last one, so the keypad's
      // animations and delayed checks finish.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

}
