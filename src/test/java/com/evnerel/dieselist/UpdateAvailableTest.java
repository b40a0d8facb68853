/*
 * Checks the update prompt that HomeActivity shows from the database's version node, compared with
 * the installed version code 63. openHome stores the node, builds the home screen and waits for
 * its user. dialogs() then picks out the alert dialogs of that screen. The @After step destroys
 * the screen, removes the node and signs out before the next test.
 */
package com.evnerel.dieselist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.evnerel.dieselist.fragment.AskForTutorialFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Update available: the "version" node that the home screen watches, against the installed version code (63).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateAvailableTest
{

  /**
   * A logged-in user (Screens.logIn) who has turned the PIN lock off in the settings.
   */
  static SharedPreferences logIn(String nickname)
      throws Exception
  {
    Screens.logIn(nickname);
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    // commit writes at once, so a home screen built afterwards already reads the lock as off.
    preferences.edit().putBoolean("lockpass", false).commit();
    return preferences;
  }

  private ActivityController<HomeActivity> home;

  /**
   * Opens the home screen of a new user who has already seen the tutorials, with the node as given.
   */
  private HomeActivity openHome(String nickname, Map<String, Object> version)
      throws Exception
  {
    logIn(nickname).edit().putBoolean(AskForTutorialFragment.HAVE_SEEN_TUTORIALS, true).commit();
    // The node is written before the screen is built, so the first value the screen reads already
    // holds it.
    FirebaseDatabase.getInstance().getReference().child("version").setValue(version);
    home = Robolectric.buildActivity(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup();
    // getDieser is polled until the screen has loaded its user.
    Screens.waitUntil(() -> home.get().getDieser() != null);
    // The home screen has its user, so it watches the node.
    assertEquals(nickname, home.get().getDieser().getNickName());
    return home.get();
  }

  /**
   * The dialogs shown over this home screen (the database stand-in is shared with the screens of other tests).
   */
  private List<AlertDialog> dialogs()
  {
    final List<AlertDialog> dialogs = new ArrayList<>();
    for (Dialog dialog : ShadowDialog.getShownDialogs())
    {
      // A dialog's context wraps the activity that shows it, so its base context identifies this
      // screen; dialogs of other tests' screens are skipped.
      if (dialog instanceof AlertDialog && ((ContextWrapper) dialog.getContext()).getBaseContext() == home.get())
      {
        dialogs.add((AlertDialog) dialog);
      }
    }
    return dialogs;
  }

  /**
   * Every map offers an update; only the target code and the major flag vary between tests.
   */
  private static Map<String, Object> version(long lastVersionCode, boolean majorUpdate)
  {
    final Map<String, Object> version = new HashMap<>();
    version.put("update_available", true);
    version.put("last_version_code", lastVersionCode);
    version.put("major_update", majorUpdate);
    version.put("google_play_store_url", "market://details?id=fr.evnerel.dieselist");
    return version;
  }

  @After
  public void closeHomeAndRemoveTheVersionNode()
  {
    // The screen is destroyed before the node is removed, and the looper is idled so the removal's
    // callbacks run before signing out.
    if (home != null)
    {
      home.pause().stop().destroy();
    }
    FirebaseDatabase.getInstance().getReference().child("version").removeValue();
    ShadowLooper.idleMainLooper();
    FirebaseAuth.getInstance().signOut();
  }

  @Test
  public void aNewerVersionOffersTheUpdateThatCanBeSkipped()
      throws Exception
  {
    final Activity home = openHome("updateskip", version(64, false));
    // 64 is above the installed 63, so exactly one dialog is shown.
    assertEquals(1, dialogs().size());
    final AlertDialog dialog = dialogs().get(0);
    assertEquals(home.getString(R.string.Version_mandatory_update_message), shadowOf(dialog).getMessage().toString());
    assertFalse(shadowOf(dialog).isCancelable());
    assertEquals(home.getString(R.string.Version_update_skip), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    // The neutral button is skip: it closes the dialog and leaves the home screen open.
    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    ShadowLooper.idleMainLooper();
    assertFalse(dialog.isShowing());
    assertFalse(home.isFinishing());

    // Once skipped, a later change of the node does not ask again while the home screen lives.
    FirebaseDatabase.getInstance().getReference().child("version").setValue(version(65, false));
    ShadowLooper.idleMainLooper();
    assertEquals(1, dialogs().size());
  }

  @Test
  public void aMajorUpdateHasNoSkipAndOpensTheStore()
      throws Exception
  {
    final Activity home = openHome("updatemajor", version(70, true));
    assertEquals(1, dialogs().size());
    final AlertDialog dialog = dialogs().get(0);
    assertFalse(shadowOf(dialog).isCancelable());
    // A major update hides skip and, not being cancelable, ignores back.
    assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
    dialog.onBackPressed();
    assertTrue(dialog.isShowing());

    // Update starts a view intent on the store address and finishes the home screen.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    final Intent store = shadowOf(home).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals("market://details?id=fr.evnerel.dieselist", store.getDataString());
    assertTrue(home.isFinishing());
  }

  @Test
  public void anOlderOrEqualVersionShowsNoDialog()
      throws Exception
  {
    // A code equal to the installed one shows nothing, even as a major update, and 62, below it,
    // shows nothing either.
    final Activity home = openHome("updateequal", version(63, true));
    assertTrue(dialogs().isEmpty());
    FirebaseDatabase.getInstance().getReference().child("version").setValue(version(62, true));
    ShadowLooper.idleMainLooper();
    assertTrue(dialogs().isEmpty());

    // The installed version is the one compared: once the app is at 64, a stored 64 asks nothing either.
    shadowOf(home.getPackageManager()).getInternalMutablePackageInfo(home.getPackageName()).versionCode = 64;
    FirebaseDatabase.getInstance().getReference().child("version").setValue(version(64, true));
    ShadowLooper.idleMainLooper();
    assertTrue(dialogs().isEmpty());
  }

}
