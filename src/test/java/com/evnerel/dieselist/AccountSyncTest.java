/*
 * Drives the app's sync adapter end to end, the way the platform's sync manager would. Each test
 * first stores a pending item on the web service and puts its id in the extras of a
 * ContentResolver sync request on the app's account. Then sync() resolves the manifest's sync
 * service, binds it and calls startSync through its binder as the system uid. The @Before method
 * logs in a fresh dieser and registers a local receiver whose intents pile up in updates, which
 * lastUpdate() reads after draining the main looper. The assertions check the SyncResult, the
 * broadcast updates, the started activity or notification, and the web service's data.
 */
package com.evnerel.dieselist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.evnerel.dieselist.fragment.ActionDetailFragment;
import com.evnerel.dieselist.services.SyncAdapter;
import com.evnerel.dieselist.viewmodel.Confirmation;
import com.evnerel.dieselist.viewmodel.DieseComment;
import com.evnerel.dieselist.viewmodel.Dieser;
import com.evnerel.dieselist.viewmodel.Like;
import com.evnerel.dieselist.viewmodel.PushMessage;
import com.evnerel.dieselist.ws.DieselistServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * The account sync: a sync request on the account that the application creates runs the SyncAdapter of the
 * manifest's sync service, which sends the pending like, comment, diese or confirmation to the web service and leads
 * to the screen updates and the reward.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest
{

  /**
   * Seeded from the clock and incremented before each log-in, so every test, in this run or an
   * earlier one, gets a nickname of its own: "synced" followed by the seed plus one, plus two, and
   * so on.
   */
  private static long counter = System.nanoTime();

  private final Application application = RuntimeEnvironment.getApplication();

  /**
   * Every local broadcast of the four update actions, in arrival order. It is filled on the main
   * looper, so it is only up to date after that looper has been idled.
   */
  private final List<Intent> updates = new ArrayList<>();

  private Dieser me;

  /**
   * Runs before each test: a new dieser is logged in, and the preferences mark the tutorials as
   * seen and turn the PIN lock off, so no tutorial or lock screen takes the place of the screens
   * the tests expect.
   */
  @Before
  public void logIn()
      throws Exception
  {
    me = Screens.logIn("synced" + (++counter)).content;
    PreferenceManager.getDefaultSharedPreferences(application).edit().putBoolean("haveSeenTutorials", true).putString("savedPin", "1234").putBoolean("lockpass", false).commit();
    final IntentFilter filter = new IntentFilter();
    for (String action : new String[]{ActionDetailFragment.Companion.getUPDATE_ADD_LIKE_DATA_ACTION(), ActionDetailFragment.Companion.getUPDATE_REMOVE_LIKE_DATA_ACTION(),
        ActionDetailFragment.Companion.getUPDATE_LIKE_CONFIRM_DATA_ACTION(), ActionDetailFragment.Companion.getUPDATE_DIESE_COMMENT_DATA_ACTION()})
    {
      filter.addAction(action);
    }
    // The receiver stays registered for the whole test; it only records, and the tests decide
    // which intent matters.
    LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        updates.add(intent);
      }
    }, filter);
  }

  @Test
  public void aDieseSentByASyncRequestOpensItsRewardWhileTheAppIsShown()
      throws Exception
  {
    // The account that the application created at its start
    final Account account = DieselistApplication.getAccount();
    assertTrue(Arrays.asList(AccountManager.get(application).getAccountsByType(DieselistApplication.ACCOUNT_TYPE)).contains(account));
    // Building and idling a shown activity makes the app count as being in the foreground. That is
    // the case in which the reward is started as an activity, rather than posted as a notification
    // as in the background test.
    Robolectric.buildActivity(SettingsActivity.class).setup();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(DieselistApplication.isAppOnBackground());
    final long dieseId = LikesAndDiesesTest.addDiese(me, "Alex").id;
    // Clears the activities started so far, so the next started activity can only come from the
    // sync.
    shadowOf(application).clearNextStartedActivities();

    final Bundle extras = new Bundle();
    // The adapter takes the diese id as a string extra, not a long.
    extras.putString(SyncAdapter.DIESE_ID_EXTRA, String.valueOf(dieseId));
    ContentResolver.requestSync(account, DieselistApplication.AUTHORITY, extras);
    // The extras reach the adapter through the request just made, which the content resolver
    // records.
    final SyncResult result = sync(account);

    assertFalse(result.hasError());
    final Intent reward = shadowOf(application).getNextStartedActivity();
    assertEquals(RewardActivity.class.getName(), reward.getComponent().getClassName());
    final PushMessage pushMessage = (PushMessage) reward.getSerializableExtra("pushMessageExtra");
    assertEquals(PushMessage.PushType.DIESE_REWARD, pushMessage.type);
    assertEquals(2, DieselistServices.getInstance().getDieser(false, String.valueOf(me.getId())).getDieseCount());
    // The reward screen stays open on this intent, so the push message it carries is one that
    // screen accepts.
    assertFalse(Screens.open(reward).isFinishing());
  }

  @Test
  public void aLikeIsAddedThenRemovedAndAMissingPendingLikeFails()
      throws Exception
  {
    final long dieseId = LikesAndDiesesTest.addDiese(me, "Alex").id;
    // Stored on the web service before any sync request is made.
    final Like pending = DieselistServices.getInstance().addLike(null, dieseId, me.getId());
    final Bundle like = new Bundle();
    like.putLong(SyncAdapter.DIESER_ID_EXTRA, me.getId());
    like.putLong(SyncAdapter.CONTENT_LIKE_ID_EXTRA, dieseId);
    like.putBoolean(SyncAdapter.TYPE_DIESE_EXTRA, true);
    // The add request is the like request plus ADD_TYPE_EXTRA. The same bundle without that extra
    // is sent next and removes the like, so the presence of the add type alone picks between add
    // and remove.
    final Bundle add = new Bundle(like);
    add.putString(SyncAdapter.ADD_TYPE_EXTRA, "Diese");

    // The add request carries the content id too: it adds the pending like, kept under its id
    assertFalse(requestSync(add).hasError());
    assertEquals(ActionDetailFragment.Companion.getUPDATE_ADD_LIKE_DATA_ACTION(), lastUpdate().getAction());
    final List<Like> likes = DieselistServices.getInstance().getLikes(false, String.valueOf(dieseId), "diese");
    assertEquals(1, likes.size());
    assertEquals(pending.id, likes.get(0).id);

    assertFalse(requestSync(like).hasError());
    assertEquals(ActionDetailFragment.Companion.getUPDATE_REMOVE_LIKE_DATA_ACTION(), lastUpdate().getAction());
    assertTrue(DieselistServices.getInstance().getLikes(false, String.valueOf(dieseId), "diese").isEmpty());

    // No pending like of this dieser any more: a soft error, and no update
    updates.clear();
    // The failed add is counted as one I/O exception in the result's stats. SyncResult treats that
    // as a soft error, so hasError would be true here.
    assertEquals(1, requestSync(add).stats.numIoExceptions);
    // Idles the main looper so that any broadcast the failed sync queued would already have been
    // delivered before the list is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(updates.isEmpty());
  }

  @Test
  public void thePendingCommentOfADieseAndOfAConfirmationAreSentAndTheServerIdsBroadcast()
      throws Exception
  {
    final long dieseId = LikesAndDiesesTest.addDiese(me, "Alex").id;
    final DieseComment onDiese = DieselistServices.getInstance().addDieseComment(null, dieseId, me.getId(), "Nice", me.getNickName());
    final Bundle diese = new Bundle();
    // Both ids go as strings: the comment id is the pending comment's, while the broadcast must
    // carry the id the server gave the sent comment.
    diese.putString(SyncAdapter.DIESE_COMMENT_ID_EXTRA, String.valueOf(onDiese.id));
    diese.putString(SyncAdapter.DIESE_ID_EXTRA, String.valueOf(dieseId));
    assertFalse(requestSync(diese).hasError());
    final List<DieseComment> comments = DieselistServices.getInstance().getDiese(false, String.valueOf(dieseId)).dieseComments;
    // The sent comment is taken to be the last one in the diese's list.
    final DieseComment sent = comments.get(comments.size() - 1);
    assertEquals("Nice", sent.comment);
    assertEquals(sent.id, lastUpdate().getSerializableExtra(ActionDetailFragment.Companion.getDIESE_COMMENT_ID_EXTRA()));

    // The push message that addConfirmation returns carries the id used here as the confirmation
    // id.
    final long confirmationId = addConfirmation().id;
    final DieseComment onConfirmation = DieselistServices.getInstance().addDieseComment(null, confirmationId, me.getId(), "Again", me.getNickName());
    final Bundle confirmation = new Bundle();
    confirmation.putString(SyncAdapter.CONFIRM_COMMENT_ID_EXTRA, String.valueOf(onConfirmation.id));
    confirmation.putString(SyncAdapter.CONFIRMATION_ID_EXTRA, String.valueOf(confirmationId));
    assertFalse(requestSync(confirmation).hasError());
    final List<DieseComment> confirmationComments = DieselistServices.getInstance().getConfirmation(false, String.valueOf(confirmationId)).dieseComments;
    final DieseComment sentOnConfirmation = confirmationComments.get(confirmationComments.size() - 1);
    assertEquals("Again", sentOnConfirmation.comment);
    // Comments on a confirmation are broadcast with the same update action as comments on a diese;
    // only the extra key, CONFIRM_COMMENT_ID_EXTRA, differs.
    assertEquals(ActionDetailFragment.Companion.getUPDATE_DIESE_COMMENT_DATA_ACTION(), lastUpdate().getAction());
    assertEquals(sentOnConfirmation.id, lastUpdate().getSerializableExtra(ActionDetailFragment.Companion.getCONFIRM_COMMENT_ID_EXTRA()));
  }

  @Test
  public void aConfirmationSentWhileTheAppIsInTheBackgroundNotifiesItsReward()
      throws Exception
  {
    final ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
    Screens.waitUntil(() -> !DieselistApplication.isAppOnBackground());
    settings.pause().stop();
    // Each poll advances the main looper's clock by 10 ms and runs whatever falls due, so a
    // delayed switch to the background can happen; the loop ends once the app reports it.
    Screens.waitUntil(() -> {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      return DieselistApplication.isAppOnBackground();
    });
    final long confirmationId = addConfirmation().id;
    shadowOf(application).clearNextStartedActivities();

    final Bundle extras = new Bundle();
    extras.putString(SyncAdapter.CONFIRMATION_ID_EXTRA, String.valueOf(confirmationId));
    assertFalse(requestSync(extras).hasError());

    // In the background no activity is started. The reward comes instead as the single
    // notification, titled with the application's name, whose content intent opens the reward
    // screen with a confirmation reward.
    assertNull(shadowOf(application).getNextStartedActivity());
    final List<Notification> notifications = shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    assertEquals(1, notifications.size());
    assertEquals(application.getString(R.string.applicationName), notifications.get(0).extras.getString(Notification.EXTRA_TITLE));
    final Intent reward = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
    assertEquals(RewardActivity.class.getName(), reward.getComponent().getClassName());
    assertEquals(PushMessage.PushType.CONFIRM_REWARD, ((PushMessage) reward.getSerializableExtra("pushMessageExtra")).type);
  }

  /**
   * Requests a sync on the application's account with the given extras, and runs it at once
   * through sync.
   */
  private SyncResult requestSync(Bundle extras)
      throws Exception
  {
    ContentResolver.requestSync(DieselistApplication.getAccount(), DieselistApplication.AUTHORITY, extras);
    return sync(DieselistApplication.getAccount());
  }

  /**
   * What the sync manager does with the latest request: it binds the sync service declared for the authority and the
   * account type, and starts the sync through the adapter's binder, as the system.
   */
  private SyncResult sync(Account account)
      throws Exception
  {
    // The shadow content resolver keeps a status per account and authority; its syncExtras are
    // those of the latest request and are passed on to startSync below.
    final ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, DieselistApplication.AUTHORITY);
    assertTrue(status.syncRequests > 0);
    // The sync service is found as the platform finds it: by the sync adapter action within this
    // package, with its meta-data, which points at the adapter's XML.
    final Intent bind = new Intent("android.content.SyncAdapter").setPackage(application.getPackageName());
    final ResolveInfo resolved = application.getPackageManager().resolveService(bind, PackageManager.GET_META_DATA);
    final XmlResourceParser adapter = application.getResources().getXml(resolved.serviceInfo.metaData.getInt("android.content.SyncAdapter"));
    // Skips the document start until the root element, whose attributes hold the authority and
    // account type checked next.
    while (adapter.next() != XmlResourceParser.START_TAG)
    {
    }
    assertEquals(DieselistApplication.AUTHORITY, adapter.getAttributeValue("http://schemas.android.com/apk/res/android", "contentAuthority"));
    assertEquals(account.type, adapter.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"));
    // The service class named in the manifest is loaded by name and created by Robolectric, so the
    // test follows the manifest instead of naming the class itself.
    final Service service = Robolectric.buildService(Class.forName(resolved.serviceInfo.name).asSubclass(Service.class), bind).create().get();
    final IBinder binder = service.onBind(bind);
    final CompletableFuture<SyncResult> finished = new CompletableFuture<>();
    // Binder calls from here on appear to come from the system uid, as the sync manager's calls
    // do.
    ShadowBinder.setCallingUid(Process.SYSTEM_UID);
    ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub()
    {
      // Heartbeats need no answer here.
      @Override
      public void sendHeartbeat()
      {
      }

      @Override
      public void onFinished(SyncResult result)
      {
        // Completes the future with the adapter's result, which may happen on another thread.
        finished.complete(result);
      }
    }, DieselistApplication.AUTHORITY, account, status.syncExtras);
    // Waits for onFinished, then idles the main looper so the broadcasts, started activities and
    // notifications that the adapter posted are delivered before the caller asserts.
    Screens.waitUntil(finished::isDone);
    shadowOf(Looper.getMainLooper()).idle();
    return finished.get();
  }

  /**
   * Returns the newest update broadcast. It throws if none arrived, which fails the test.
   */
  private Intent lastUpdate()
  {
    shadowOf(Looper.getMainLooper()).idle();
    return updates.get(updates.size() - 1);
  }

  /**
   * Stores a confirmation for the logged-in dieser on the web service and returns the push message
   * the service answers with.
   */
  private PushMessage addConfirmation()
      throws Exception
  {
    final Confirmation confirmation = new Confirmation();
    confirmation.dieserId = String.valueOf(me.getId());
    confirmation.firstName = "Sam";
    return DieselistServices.getInstance().addConfirmation(confirmation);
  }

}
