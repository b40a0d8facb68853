/*
 * Helpers shared by the test classes: start the back-end server on the port the app is configured
 * for, log a new user in the way the app's login does, start activities and follow their chains,
 * and wait for asynchronous work. Waiting works by polling: waitUntil runs the main looper, checks
 * a condition and sleeps, so background threads and the servers can reply in between. start and
 * open idle the looper once after setup, so the tasks posted during creation have run before a
 * test looks at the screen.
 */
package com.evnerel.dieselist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evnerel.dieselist.viewmodel.Dieser;
import com.evnerel.dieselist.ws.DieselistServices;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import backend.DieselistBackend;

/**
 * What the tests share: the back-end stand-in, the start as a launcher tap makes it, and the wait for the work that the
 * screens run in the background.
 */
final class Screens
{

  /**
   * Starts the back-end stand-in on the port of the web-service URL that the app reads from its assets.
   */
  static void startBackend()
      throws Exception
  {
    final Properties properties = new Properties();
    // The asset's name is built from the Development environment constant followed by
    // "-DieselistServices.properties".
    try (InputStream input = RuntimeEnvironment.getApplication().getAssets().open(DevelopmentSettingsActivity.DieselistEnvironment.Development.name() + "-DieselistServices.properties"))
    {
      properties.load(input);
    }
    // Only the port of webServicesUrl is used; the server listens on it, so the app's requests
    // reach it.
    DieselistBackend.start(new URL(properties.getProperty("webServicesUrl")).getPort());
  }

  /**
   * A user who has signed up at the back-end stand-in under the nickname and whom the app remembers as logged in, the
   * way LogInActivity does: the credentials in the preferences, and the sign-in to Firebase Auth with the custom token
   * that the back-end returned.
   */
  static DieselistServices.DieserResponse logIn(String nickname)
      throws Exception
  {
    // The server is started before each sign-up, so logIn can be the first call of a test.
    startBackend();
    final Dieser dieser = new Dieser();
    dieser.setNickName(nickname);
    dieser.setMail(nickname + "@mail.example");
    dieser.setPassword("secret");
    dieser.setDateTime(631152000000L);
    final DieselistServices.DieserResponse response = DieselistServices.getInstance().addDieser(dieser);
    // Code 0 counts as success; the response also carries the new user's id and the custom token
    // used below.
    assertEquals(0, response.code);
    // The stored credentials are the mail, the password and the id from the response.
    LogInActivity.rememberCredentials(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()), dieser.getMail(), "secret", response.content.getId());
    final Task<AuthResult> signIn = FirebaseAuth.getInstance().signInWithCustomToken(response.token);
    // The sign-in task completes asynchronously, so the wait runs until it is complete before its
    // success is checked.
    waitUntil(signIn::isComplete);
    assertTrue(signIn.isSuccessful());
    return response;
  }

  /**
   * Starts the launcher activity of the manifest, then follows the activities that it starts until one stays.
   */
  static Activity start()
      throws Exception
  {
    startBackend();
    final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
    final ResolveInfo resolveInfo = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
    // The manifest's launcher must be HomeActivity, otherwise start fails at once.
    assertEquals(HomeActivity.class.getName(), resolveInfo.activityInfo.name);
    Activity activity = Robolectric.buildActivity(Class.forName(resolveInfo.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
    ShadowLooper.idleMainLooper();
    Intent next;
    // Each finishing activity's next started intent is opened in turn; the loop stops at the first
    // activity that stays, or at a finishing one that started nothing.
    while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null)
    {
      activity = open(next);
    }
    return activity;
  }

  /**
   * Shows the activity of the intent, as Android would once another activity started it.
   */
  static Activity open(Intent intent)
      throws Exception
  {
    // The class comes from the intent's component, so the intent must name one explicitly.
    final Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    ShadowLooper.idleMainLooper();
    return activity;
  }

  /**
   * Runs the main looper until the condition holds, while the background commands and the servers work.
   */
  static void waitUntil(BooleanSupplier condition)
      throws InterruptedException
  {
    // The wait is bounded by 15000 ms of wall time, not looper time; each round idles, checks and
    // then sleeps 20 ms, so there are at most about 750 rounds.
    final long end = System.currentTimeMillis() + 15000;
    while (System.currentTimeMillis() < end)
    {
      ShadowLooper.idleMainLooper();
      // The condition is checked after idling, so even an already true condition runs the looper
      // once.
      if (condition.getAsBoolean())
      {
        return;
      }
      Thread.sleep(20);
    }
    // fail throws an AssertionError, which ends the test.
    fail("The condition was not met in time");
  }

  /**
   * Clicks the view once it listens: screens set some listeners only when their business objects have arrived, which
   * they retrieve off the main thread.
   */
  static void click(View view)
      throws InterruptedException
  {
    // If no listener is ever set, this fails after the fifteen-second wait.
    waitUntil(view::hasOnClickListeners);
    view.performClick();
  }

  /**
   * Clicks the row of the list that shows the text, once the list shows it.
   */
  static void clickRow(RecyclerView list, String text)
      throws InterruptedException
  {
    // A one-cell array carries the found row out of the lambda, since the locals a lambda captures
    // must be effectively final.
    final View[] row = new View[1];
    Screens.waitUntil(() -> {
      for (int index = 0; index < list.getChildCount(); index++)
      {
        // A row matches on any visible text under it, not only on its first.
        if (texts(list.getChildAt(index)).contains(text))
        {
          row[0] = list.getChildAt(index);
          return true;
        }
      }
      return false;
    });
    // Idling after the click runs the work the click posted.
    row[0].performClick();
    ShadowLooper.idleMainLooper();
  }

  /** The texts of the visible text views under the view, in their order. */
  static List<String> texts(View view)
  {
    final List<String> texts = new ArrayList<>();
    // An invisible view hides its whole subtree, so nothing under it counts.
    if (view.getVisibility() != View.VISIBLE)
    {
      return texts;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0)
    {
      texts.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup)
    {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
      {
        // The walk is depth-first: a parent's text comes before its children's, and siblings keep
        // their index order.
        texts.addAll(texts(((ViewGroup) view).getChildAt(index)));
      }
    }
    return texts;
  }

  private Screens()
  {
  }

}
