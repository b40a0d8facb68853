/*
 * Tests chat push notifications and the GCM messages handled by the service declared in the
 * manifest. Before each test, setUp starts with no Firebase app and an FcmServer on a free port,
 * with Sender's base URL pointing at that server. It also clears any chat notification left in the
 * cache. Users are made and switched with ChatUsers. A message for another member is sent while
 * the server is disconnected, so it stays kept there; it is delivered once that member is signed
 * in and the server is reconnected. Helpers deliver GCM intents, register tokens, open rooms, send
 * messages and read the posted notifications.
 */
package com.evnerel.dieselist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evnerel.dieselist.fcm.Sender;
import com.evnerel.dieselist.fragment.ChatFragment;
import com.evnerel.dieselist.services.DieselistFirebaseInstanceIDService;
import com.evnerel.dieselist.services.DieselistFirebaseMessagingService;
import com.evnerel.dieselist.viewmodel.Diese;
import com.evnerel.dieselist.viewmodel.Dieser;
import com.evnerel.dieselist.services.RegistrationIntentService;
import com.evnerel.dieselist.ws.DieselistServices;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import fcmserver.FcmServer;

/**
 * Chat push notifications: the installation's FCM token written to the chat user, a chat message pushed through the
 * FCM stand-in to the other member's device and shown as a notification that opens the room, a failed push retried by
 * PushService through the job dispatcher, and the legacy GCM message of the extras referential. One process holds one
 * installation: a message for another member's device is kept by the FCM stand-in while the device is disconnected,
 * and delivered when that member has signed in on it.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest
{

  /**
   * The one application of the test, used for preferences, system services and started activities.
   */
  private final Application application = RuntimeEnvironment.getApplication();

  /**
   * The server that Sender posts to; a new one is started for each test.
   */
  private FcmServer fcm;

  @Before
  public void startFcm()
      throws Exception
  {
    // A new process starts with no Firebase app, so with no token issued yet
    FirebaseApp.clearInstancesForTest();
    // Clearing and then initializing gives a new Firebase app, with no token held yet.
    FirebaseApp.initializeApp(application);
    // Port 0 lets the system choose a free port; pointSenderAt reads it back through getPort().
    fcm = FcmServer.start(application, 0);
    fcm.setConnected(true);
    pointSenderAt(fcm.getPort());
    // Nor any chat notification pending
    for (String roomKey : DieselistServices.getInstance().getChatKeysFromCache())
    {
      // Both the cached messages and the room key are removed, so a notification from an earlier
      // test cannot carry over.
      DieselistServices.getInstance().removeNotificationMessagesFromCache(roomKey);
      DieselistServices.getInstance().removeChatKeysFromCache(roomKey);
    }
    // The room's sounds, as a device plays them
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
  }

  @Test
  public void theInstallationTokenIsWrittenToTheSignedInUser()
      throws Exception
  {
    // Once signed in, the home screen registers the installation's token
    final ChatUsers.User bob = ChatUsers.signUp("bob");
    final HomeActivity home = ChatUsers.openChatTab();
    // The home screen only starts the registration service, so the test finds that intent and runs
    // the service itself.
    final Intent registration = shadowOf(home).getAllStartedServices().stream()
        .filter(intent -> intent.getComponent() != null && RegistrationIntentService.class.getName().equals(intent.getComponent().getClassName())).findFirst().get();
    Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
    // The token is issued asynchronously, then written to the signed-in user.
    Screens.waitUntil(() -> FirebaseInstanceId.getInstance().getHeldToken() != null);
    final String token = FirebaseInstanceId.getInstance().getHeldToken();
    Screens.waitUntil(() -> token.equals(ChatUsers.read("chat/users/" + bob.id + "/fcm_token")));
    assertEquals("android", ChatUsers.read("chat/users/" + bob.id + "/os"));
    // Once the token is sent, the service records that in the SENT_FCM_TOKEN_TO_SERVER preference.
    assertTrue(PreferenceManager.getDefaultSharedPreferences(application).getBoolean(RegistrationIntentService.SENT_FCM_TOKEN_TO_SERVER, false));

    // A token refresh, then a new token, as the instance-id and messaging services get them
    final ChatUsers.User alice = ChatUsers.signUp("alice");
    // A refresh writes the token the installation already holds to the newly signed-in user, so
    // the token stays the same.
    Robolectric.buildService(DieselistFirebaseInstanceIDService.class).create().get().onTokenRefresh();
    Screens.waitUntil(() -> token.equals(ChatUsers.read("chat/users/" + alice.id + "/fcm_token")));
    final ChatUsers.User carol = ChatUsers.signUp("carol");
    Robolectric.buildService(DieselistFirebaseMessagingService.class).create().get().onNewToken(token);
    Screens.waitUntil(() -> token.equals(ChatUsers.read("chat/users/" + carol.id + "/fcm_token")));
  }

  @Test
  public void aMessageFromAliceReachesBobAsANotificationThatOpensTheRoom()
      throws Exception
  {
    final ChatUsers.User bob = registeredUser("bob");
    final ChatUsers.User alice = ChatUsers.signUp("alice");
    // Makes the two users friends and returns their room's key.
    final String roomKey = ChatUsers.friends(alice, bob);
    // Disconnected, the server keeps the pushed message until the recipient is signed in on this
    // one installation.
    fcm.setConnected(false);
    // The sender, signed in last, finds the room by the recipient's nickname in its row.
    send(bob.nickname, roomKey, "Hello bob");
    Screens.waitUntil(() -> fcm.getKeptCount() == 1);

    ChatUsers.signIn(bob);
    fcm.setConnected(true);
    Screens.waitUntil(() -> notifications().size() == 1);
    final Notification notification = notifications().get(0);
    assertEquals(alice.nickname, String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
    assertTrue(Arrays.toString(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)).contains("Hello bob"));

    // The notification opens the home screen, which starts the room with its key as an extra.
    final Activity home = Screens.open(shadowOf(notification.contentIntent).getSavedIntent());
    final Intent room = shadowOf(home).getNextStartedActivity();
    assertEquals(ChatDetailActivity.class.getName(), room.getComponent().getClassName());
    assertEquals(roomKey, room.getStringExtra(ChatDetailActivity.ROOM_KEY_EXTRA));
    final RecyclerView messages = Screens.open(room).findViewById(R.id.slyce_messaging_recycler_view);
    Screens.waitUntil(() -> Screens.texts(messages).contains("Hello bob"));
  }

  @Test
  public void noNotificationForTheRoomOnScreenAMutedRoomOrASelfSentMessage()
      throws Exception
  {
    final ChatUsers.User bob = registeredUser("bob");
    final ChatUsers.User alice = ChatUsers.signUp("alice");
    final String roomKey = ChatUsers.friends(alice, bob);
    fcm.setConnected(false);
    send(bob.nickname, roomKey, "On screen");
    Screens.waitUntil(() -> fcm.getKeptCount() == 1);
    ChatUsers.signIn(bob);
    // The room stays open through its controller, so the recipient has this room on screen when
    // the message is delivered.
    final ActivityController<ChatDetailActivity> bobRoom = openRoom("On screen");
    assertNoNotificationOnDelivery(roomKey);

    // Bob mutes the room in its information
    final Activity information = ChatUsers.openInformation(bobRoom.get());
    ((CheckBox) information.findViewById(R.id.mute_notification)).performClick();
    Screens.waitUntil(() -> Boolean.TRUE.equals(ChatUsers.read("chat/members/" + roomKey + "/members/" + bob.id + "/has_muted")));
    // The room is destroyed so that muting, not the room on screen, is what keeps the next message
    // silent.
    bobRoom.pause().stop().destroy();
    ChatUsers.signIn(alice);
    fcm.setConnected(false);
    send(bob.nickname, roomKey, "Muted");
    Screens.waitUntil(() -> fcm.getKeptCount() == 1);
    ChatUsers.signIn(bob);
    assertNoNotificationOnDelivery(roomKey);

    // Alice's device registers its token too, and gets her own message
    ChatUsers.signIn(alice);
    // The sender now registers the same installation's token under her own user.
    register();
    fcm.setConnected(false);
    send(bob.nickname, roomKey, "Mine");
    // Two messages are kept this time, as both members' users now carry a token.
    Screens.waitUntil(() -> fcm.getKeptCount() == 2);
    assertNoNotificationOnDelivery(roomKey);
  }

  @Test
  public void aPushThatFailsIsRetriedByTheJob()
      throws Exception
  {
    final ChatUsers.User bob = registeredUser("bob");
    final ChatUsers.User alice = ChatUsers.signUp("alice");
    final String roomKey = ChatUsers.friends(alice, bob);
    fcm.setConnected(false);
    // FCM can't be reached: the room's send fails, then the job's first run
    final AtomicInteger attempts = new AtomicInteger();
    // Bound to loopback on a free port with a backlog of 50; closing it at the end of the block
    // stops answerBadly's loop.
    try (ServerSocket down = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
    {
      final Thread answers = new Thread(() -> answerBadly(down, attempts));
      // A daemon thread, so it cannot keep the test JVM alive if accept never returns.
      answers.setDaemon(true);
      answers.start();
      pointSenderAt(down.getLocalPort());
      send(bob.nickname, roomKey, "Retried");
      Screens.waitUntil(() -> attempts.get() >= 2);
    }
    pointSenderAt(fcm.getPort());
    // Neither failed attempt reached the server.
    assertEquals(0, fcm.getKeptCount());
    // The job runs again after its back-off
    Screens.waitUntil(() -> {
      // Each poll moves the main looper clock 31 seconds, past the job's back-off, until a retry
      // reaches the server.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
      return fcm.getKeptCount() == 1;
    });

    ChatUsers.signIn(bob);
    fcm.setConnected(true);
    Screens.waitUntil(() -> notifications().size() == 1);
    assertTrue(Arrays.toString(notifications().get(0).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)).contains("Retried"));
  }

  @Test
  public void theGcmExtrasMessageRefreshesTheExtrasReferential()
      throws Exception
  {
    Screens.startBackend();
    deliverGcm("another sender", "custom", "{\"a\":{\"extra\":true}}");
    // With a different "from", the message leaves the Extras token unset.
    assertFalse(DieselistApplication.getTokenKeeper().hasToken(DieselistServices.TokenKind.Extras));
    deliverGcm("YOUR_SENDER_ID", "custom", "{\"a\":{\"extra\":true}}");
    assertTrue(DieselistApplication.getTokenKeeper().hasToken(DieselistServices.TokenKind.Extras));
    // The next read of the referential goes to the back-end
    DieselistServices.getInstance().getExtras(Locale.getDefault());
    // Reading the referential clears the token again, so the refresh happens only once.
    assertFalse(DieselistApplication.getTokenKeeper().hasToken(DieselistServices.TokenKind.Extras));
  }

  @Test
  public void aGcmLikePushIsNotifiedUnlessItsNotificationsAreOff()
      throws Exception
  {
    final ChatUsers.User friend = ChatUsers.signUp("liker");
    final ChatUsers.User me = ChatUsers.signUp("liked");
    final Diese diese = new Diese();
    diese.dieserId = String.valueOf(me.id);
    diese.firstName = "Alex";
    // The like's id must name a diese that exists, so one is added for the liked user first.
    final long dieseId = DieselistServices.getInstance().addDiese(diese).id;
    final String like = "{\"id\":" + dieseId + ",\"dieserId\":" + friend.id + ",\"nickName\":\"" + friend.nickname + "\",\"message\":\"Likes your diese\",\"type\":\"DIESE_LIKE\"}";

    deliverGcm("server", "content", like);
    assertEquals(1, notifications().size());
    final Notification notification = notifications().get(0);
    assertEquals(friend.nickname, notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Likes your diese", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    final Intent profile = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
    assertEquals(friend.id, (long) ((Dieser) profile.getSerializableExtra("dieserExtra")).getId());

    // A second like joins the first: the text counts both and sums up with the newest
    deliverGcm("server", "content", like.replace("Likes your diese", "Loves it"));
    // The same notification is updated to count both likes, with the newest message after the
    // dash.
    assertEquals("2 new likes - Loves it", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
    for (String setting : new String[] { "likeNotifications", "allNotifications" })
    {
      ((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
      // A later put of the same key wins in the editor: on the first round likeNotifications ends
      // false, on the second allNotifications is false while likes stay on.
      preferences.edit().putBoolean("likeNotifications", true).putBoolean(setting, false).commit();
      deliverGcm("server", "content", like);
      assertEquals(setting, 0, notifications().size());
    }
  }

  @Test
  public void aGcmAcceptFriendPushWithExtrasInTheForegroundOpensTheRewardCards()
      throws Exception
  {
    final ChatUsers.User friend = ChatUsers.signUp("accepter");
    ChatUsers.signUp("accepted");
    Robolectric.buildActivity(SettingsActivity.class).setup();
    // The reward screen opens only when the app is in the foreground, which the open settings
    // screen ensures.
    Screens.waitUntil(() -> !DieselistApplication.isAppOnBackground());
    // Clears starts made so far, so the next started activity is the one the push opened.
    shadowOf(application).clearNextStartedActivities();

    deliverGcm("server", "content", "{\"dieserId\":" + friend.id + ",\"nickName\":\"" + friend.nickname + "\",\"message\":\"Is your friend\",\"extras\":[\"first_time\"],\"type\":\"ACCEPT_FRIEND\"}");
    final Intent reward = shadowOf(application).getNextStartedActivity();
    assertEquals(RewardActivity.class.getName(), reward.getComponent().getClassName());
    final SwipeFlingAdapterView cards = Screens.open(reward).findViewById(R.id.frame);
    // One card, for the push's single extra.
    Screens.waitUntil(() -> cards.getAdapter() != null && cards.getAdapter().getCount() == 1);
  }

  /** Delivers a GCM message to the service that the manifest declares for it, as Play services does. */
  private void deliverGcm(String from, String key, String value)
      throws Exception
  {
    // Targeting the app's own package lets the package manager find the receiving service from the
    // manifest.
    final Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(application.getPackageName()).putExtra("from", from).putExtra(key, value);
    final ResolveInfo resolved = application.getPackageManager().resolveService(receive, 0);
    // The service class is loaded by the name resolved from the manifest, not hard-coded.
    final Service service = Robolectric.buildService(Class.forName(resolved.serviceInfo.name).asSubclass(Service.class), receive).create().get();
    service.onStartCommand(receive, 0, 1);
    // The service handles the message in the background and stops itself when done.
    Screens.waitUntil(() -> shadowOf(service).isStoppedBySelf());
    // Runs what the handling posted to the main thread, such as posting the notification.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A new user, signed in, whose device has registered its token. */
  private ChatUsers.User registeredUser(String name)
      throws Exception
  {
    final ChatUsers.User user = ChatUsers.signUp(name);
    register();
    return user;
  }

  /** Runs the token registration service for the signed-in user, as the app starts it. */
  private void register()
      throws Exception
  {
    // The user whose fcm_token is awaited is the one the preferences record as signed in.
    final String me = String.valueOf(LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(application)));
    Robolectric.buildService(RegistrationIntentService.class, new Intent(application, RegistrationIntentService.class)).create().startCommand(0, 1);
    Screens.waitUntil(() -> {
      final String token = FirebaseInstanceId.getInstance().getHeldToken();
      // Waits until the held token is written under that user, not just issued.
      return token != null && token.equals(ChatUsers.read("chat/users/" + me + "/fcm_token"));
    });
  }

  /** Opens the room from the chat list, as a tap on its row does, keeping its lifecycle at hand. */
  private static ActivityController<ChatDetailActivity> openRoom(String rowText)
      throws Exception
  {
    final HomeActivity home = ChatUsers.openChatTab();
    // The rooms list belongs to the chat fragment inside the home screen.
    final RecyclerView rooms = ChatUsers.fragment(home, ChatFragment.class).getView().findViewById(R.id.recyclerView);
    Screens.waitUntil(() -> Screens.texts(rooms).contains(rowText));
    Screens.clickRow(rooms, rowText);
    // setup() on a controller keeps the room's lifecycle at hand for pause, stop and destroy.
    final ActivityController<ChatDetailActivity> room = Robolectric.buildActivity(ChatDetailActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    ShadowLooper.idleMainLooper();
    return room;
  }

  /** The signed-in user sends the text in the room opened from its row, then leaves the room. */
  private static void send(String rowText, String roomKey, String text)
      throws Exception
  {
    final ActivityController<ChatDetailActivity> room = openRoom(rowText);
    ((EditText) room.get().findViewById(R.id.slyce_messaging_edit_text_entry_field)).setText(text);
    room.get().findViewById(R.id.slyce_messaging_image_view_send).performClick();
    // The send is done once the room's last_message holds the text.
    Screens.waitUntil(() -> text.equals(ChatUsers.read("chat/rooms/" + roomKey + "/last_message")));
    // Destroying the room leaves no room on screen when the next message arrives.
    room.pause().stop().destroy();
  }

  /** Connects the device, lets the kept messages be handled, and checks that none raised a notification. */
  private void assertNoNotificationOnDelivery(String roomKey)
      throws Exception
  {
    fcm.setConnected(true);
    // Database reads are answered in order: the second comes after the membership read of each delivered message
    ChatUsers.read("chat/rooms/" + roomKey + "/type");
    // The second read returns only after the reads made while handling each delivered message.
    ChatUsers.read("chat/rooms/" + roomKey + "/type");
    assertEquals(0, fcm.getKeptCount());
    // Nothing reached the notification's cache either, which is filled before the notification is built
    assertTrue(DieselistServices.getInstance().getChatKeysFromCache().isEmpty());
    assertEquals(0, notifications().size());
  }

  private List<Notification> notifications()
  {
    // Every notification posted so far, as the shadow of the notification manager records them.
    return shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
  }

  private static void pointSenderAt(int port)
  {
    // Sender reads its base URL from this system property; the loopback address is written as a
    // literal address.
    System.setProperty(Sender.BASE_URL_PROPERTY, "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + "/");
  }

  /** An unreachable FCM: each connection gets an answer that is no HTTP, which fails the call. */
  private static void answerBadly(ServerSocket server, AtomicInteger attempts)
  {
    while (!server.isClosed())
    {
      // accept throws once the socket is closed, the catch swallows it, and the loop condition
      // then ends the thread.
      try (Socket socket = server.accept())
      {
        final InputStream input = socket.getInputStream();
        int matched = 0;
        int read;
        // Reads up to the blank line that ends the request headers. On a mismatch the count
        // restarts at 1 for '\r', else at 0, so "\r\n\r\r\n\r\n" still counts 1, 2, 3, then 1, 2,
        // 3, 4.
        while (matched < 4 && (read = input.read()) != -1)
        {
          matched = read == "\r\n\r\n".charAt(matched) ? matched + 1 : (read == '\r' ? 1 : 0);
        }
        final OutputStream output = socket.getOutputStream();
        // A reply that is not HTTP, so the sender's call fails instead of hanging.
        output.write("NOT HTTP\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        output.flush();
        // Counted only after the bad answer has been written.
        attempts.incrementAndGet();
      }
      catch (Exception exception)
      {
        // closed
      }
    }
  }

}
