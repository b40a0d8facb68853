package com.evnerel.dieselist;

import static com.evnerel.dieselist.LogInTest.createAccount;
import static com.evnerel.dieselist.LogInTest.preferences;
import static com.evnerel.dieselist.LogInTest.unique;
import static com.evnerel.dieselist.LogInTest.valueAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import backend.DieselistBackend;

/**
 * Presence: chat/users/<me>/is_online and its last-seen timestamp, as the app writes them when it goes to the
 * background or the foreground, when the network comes and goes, when the device shuts down and when it crashes (log-out
 * is in LogOutTest).
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest
{

  private String id;

  @Before
  public void logIn()
      throws Exception
  {
    Screens.startBackend();
    final String mail = unique("presence") + "@example.com";
    id = createAccount(mail, "secret1", unique("presence"), true).get("id").asText();
    LogInActivity.rememberCredentials(preferences(), mail, "secret1", Long.valueOf(id));
    preferences().edit().putBoolean("lockpass", false).putBoolean("haveSeenTutorials", true).commit();
    FirebaseAuth.getInstance().signInWithCustomToken(DieselistBackend.customToken(id));
    Screens.waitUntil(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
  }

  @Test
  public void theUserIsOnlineWhileAScreenIsShownAndLastSeenOnceTheAppGoesToTheBackground()
      throws Exception
  {
    final ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
    Screens.waitUntil(() -> Boolean.TRUE.equals(read("is_online")));
    assertNull(read("timestamp"));

    // Home pressed: the screen stops, and the app is in the background once no other screen shows
    settings.pause().stop();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    Screens.waitUntil(() -> Boolean.FALSE.equals(read("is_online")));
    assertRecent(read("timestamp"));
    assertTrue(DieselistApplication.isAppOnBackground());

    settings.start().resume();
    Screens.waitUntil(() -> Boolean.TRUE.equals(read("is_online")));
    assertEquals(false, DieselistApplication.isAppOnBackground());
  }

  @Test
  public void aUserWhoLogsInAfterAnotherInTheSameProcessIsOnlineUnderHisOwnId()
      throws Exception
  {
    final ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
    settings.pause().stop();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    Screens.waitUntil(() -> Boolean.FALSE.equals(read("is_online")));

    // The account is deleted, which keeps the process, and another user logs in
    final String first = id;
    logIn();
    settings.start().resume();
    Screens.waitUntil(() -> Boolean.TRUE.equals(read("is_online")));
    assertEquals(false, valueAt("chat", "users", first, "is_online"));
  }

  @Test
  public void theNetworkGoingAndComingBackACrashAndTheDeviceShuttingDownEachSetThePresence()
      throws Exception
  {
    // The network is lost: offline and last seen; it comes back: online, the last seen kept
    final Context application = RuntimeEnvironment.getApplication();
    final ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo connected = connectivity.getActiveNetworkInfo();
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    Screens.waitUntil(() -> Boolean.FALSE.equals(read("is_online")));
    final Object lastSeen = read("timestamp");
    assertRecent(lastSeen);
    shadowOf(connectivity).setActiveNetworkInfo(connected);
    application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    Screens.waitUntil(() -> Boolean.TRUE.equals(read("is_online")));
    assertEquals(lastSeen, read("timestamp"));

    // A crash on any thread goes through the application's handler
    Thread.sleep(5);
    final Thread crashing = new Thread(() -> {
      throw new IllegalStateException("A crash");
    });
    crashing.start();
    crashing.join();
    Screens.waitUntil(() -> Boolean.FALSE.equals(read("is_online")));
    final Object crashed = read("timestamp");
    assertTrue((Long) crashed > (Long) lastSeen);

    // The device shuts down: the system's broadcast reaches the receiver of the manifest
    Thread.sleep(5);
    application.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
    Screens.waitUntil(() -> (Long) read("timestamp") > (Long) crashed);
    assertEquals(false, read("is_online"));
  }

  private Object read(String field)
  {
    try
    {
      return valueAt("chat", "users", id, field);
    }
    catch (Exception exception)
    {
      throw new IllegalStateException(exception);
    }
  }

  private static void assertRecent(Object timestamp)
  {
    assertTrue(timestamp instanceof Long && System.currentTimeMillis() - (Long) timestamp < 60000);
  }

}
