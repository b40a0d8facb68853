/*
 * Drives the background chat service as the system would: a fresh account is logged in, a system
 * broadcast starts the service, and further start commands carry its actions. nextStartedService
 * skips to the next start request of this app, startedService builds the service from that request
 * with start id 1, and later commands use ids 2, 3, 4 in order. Presence is checked by polling the
 * account's node through read. The restart test also counts recorded broadcasts to tell a restart
 * request apart from a deliberate stop.
 */
package com.evnerel.dieselist;

import static com.evnerel.dieselist.LogInTest.createAccount;
import static com.evnerel.dieselist.LogInTest.preferences;
import static com.evnerel.dieselist.LogInTest.unique;
import static com.evnerel.dieselist.LogInTest.valueAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.evnerel.dieselist.services.ChatBackgroundService;
import com.evnerel.dieselist.services.RegistrationIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/**
 * The background chat service: started by the boot, the update of the app and its own restart broadcast, it
 * turns its action intents into presence writes.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatBackgroundServiceTest
{

  /**
   * Robolectric's shadow of this application records every broadcast and service start that the
   * tests inspect.
   */
  private final Application application = RuntimeEnvironment.getApplication();

  /**
   * Kept as text because read uses it as a path key under chat/users; logIn also stores it as a
   * long in the remembered credentials.
   */
  private String id;

  @Before
  public void logIn()
      throws Exception
  {
    // createAccount calls the back end, so it must be running before the account is made.
    Screens.startBackend();
    // A unique address keeps accounts from colliding across tests that share the back end.
    final String mail = unique("service") + "@example.com";
    id = createAccount(mail, "secret1", unique("service"), true).get("id").asText();
    // The service can only write presence for a remembered user, so this must happen before any
    // broadcast starts it.
    LogInActivity.rememberCredentials(preferences(), mail, "secret1", Long.valueOf(id));
  }

  @Test
  public void theServiceStartedAtBootMarksTheUserOfflineInTheBackgroundAndOnlineInTheForeground()
      throws Exception
  {
    // The manifest's boot receiver only queues a service start; startedService then consumes that
    // request and runs it.
    application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    final ServiceController<ChatBackgroundService> service = startedService();

    service.withIntent(action(ChatBackgroundService.APP_GOES_TO_BACKGROUND_ACTION)).startCommand(0, 2);
    Screens.waitUntil(() -> Boolean.FALSE.equals(read("is_online")));
    // The timestamp is an epoch time in milliseconds written along with the offline flag, so it
    // must fall within the last minute.
    assertTrue(System.currentTimeMillis() - (Long) read("timestamp") < 60000);

    service.withIntent(action(ChatBackgroundService.APP_GOES_TO_FOREGROUND_ACTION)).startCommand(0, 3);
    Screens.waitUntil(() -> Boolean.TRUE.equals(read("is_online")));
  }

  @Test
  public void theActionsKeepTheWatchedRoomAndTheServiceIsRestartedUnlessStoppedOnPurpose()
      throws Exception
  {
    // The update of this package starts the registration and the chat service; an other package's starts nothing
    deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other.app")));
    // The data filter of the receiver matches only this app's own package URI, so another
    // package's update starts no service of this app.
    assertNull(nextStartedService());
    deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:fr.evnerel.dieselist")));
    // The registration service is started first, so the chat service request is next in the queue
    // for startedService.
    assertEquals(RegistrationIntentService.class.getName(), nextStartedService().getComponent().getClassName());
    ServiceController<ChatBackgroundService> service = startedService();

    // The watched room is kept until none is; the home screen finishing sets offline without a last-seen time
    service.withIntent(action(ChatBackgroundService.ACTIVE_CHAT_ROOM_ACTION).putExtra(ChatBackgroundService.ROOM_KEY_EXTRA, "room1")).startCommand(0, 2);
    assertEquals("room1", service.get().currentUserChatRoomWatchedKey);
    service.withIntent(action(ChatBackgroundService.NONE_ACTIVE_CHAT_ROOM_ACTION)).startCommand(0, 3);
    assertNull(service.get().currentUserChatRoomWatchedKey);
    service.withIntent(action(ChatBackgroundService.HOME_ACTIVITY_FINISHED_ACTION)).startCommand(0, 4);
    Screens.waitUntil(() -> Boolean.FALSE.equals(read("is_online")));
    // Unlike the background action, this path leaves no last-seen timestamp.
    assertNull(read("timestamp"));

    // Destroyed by the system: its restart broadcast reaches the manifest's receiver, which starts it again
    service.destroy();
    // Idling the main looper delivers the broadcast made during destruction so the shadow records
    // it.
    shadowOf(Looper.getMainLooper()).idle();
    // Only the most recent broadcast is checked, because earlier ones in the list come from the
    // boot and update steps.
    assertEquals(ChatBackgroundService.RESTART_SERVICE_ACTION, shadowOf(application).getBroadcastIntents().get(shadowOf(application).getBroadcastIntents().size() - 1).getAction());
    // The receiver's new start request is consumed here, so the next command goes to a fresh
    // instance.
    service = startedService();

    // Stopped on purpose: it stops itself and asks for no restart
    final int broadcasts = shadowOf(application).getBroadcastIntents().size();
    service.withIntent(action(ChatBackgroundService.STOP_ACTION)).startCommand(0, 2);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    service.destroy();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(broadcasts, shadowOf(application).getBroadcastIntents().size());
    // With no restart broadcast, no new start of this app's service can be queued.
    assertNull(nextStartedService());
  }

  /** Runs the service that the app just started, as Android would. */
  private ServiceController<ChatBackgroundService> startedService()
  {
    final Intent started = nextStartedService();
    assertEquals(ChatBackgroundService.class.getName(), started.getComponent().getClassName());
    // create then startCommand with start id 1 mirrors the system's first delivery of the started
    // intent.
    return Robolectric.buildService(ChatBackgroundService.class, started).create().startCommand(0, 1);
  }

  /**
   * Delivers the broadcast to the receivers that the manifest declares for it, as Android does (Robolectric's own
   * delivery to manifest receivers ignores their data filters).
   */
  private void deliver(Intent broadcast)
      throws Exception
  {
    // The package manager applies the receivers' data filters, so a package URI selects at most
    // the one matching receiver; zero or several fail the assertion.
    final List<ResolveInfo> receivers = application.getPackageManager().queryBroadcastReceivers(broadcast, 0);
    assertEquals(1, receivers.size());
    ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(application, broadcast);
  }

  /** The next service of this app that was started (the SDKs start services of other packages). */
  private Intent nextStartedService()
  {
    // Idling first lets start requests posted to the main looper reach the shadow's queue.
    shadowOf(Looper.getMainLooper()).idle();
    Intent started;
    do
    {
      // Each call removes one request from the queue, so skipped starts of other packages are
      // discarded for good.
      started = shadowOf(application).getNextStartedService();
    }
    while (started != null && (started.getComponent() == null || !application.getPackageName().equals(started.getComponent().getPackageName())));
    return started;
  }

  private Intent action(String action)
  {
    // An explicit component intent, so the action reaches ChatBackgroundService directly.
    return new Intent(application, ChatBackgroundService.class).setAction(action);
  }

  private Object read(String field)
  {
    try
    {
      return valueAt("chat", "users", id, field);
    }
    catch (Exception exception)
    {
      // Rethrowing unchecked lets read be called inside waitUntil conditions without a throws
      // clause.
      throw new IllegalStateException(exception);
    }
  }

}
