/*
 * Receives GCM pushes, refreshes the cached data they concern and posts a system notification for
 * them. onMessageReceived parses the "content" JSON into a PushMessage and calls
 * generateNotification. That method fetches the sender and, by push type, the diese, confirmation
 * and owner through DieselistServices, remembering token kinds before the fetches and broadcasting
 * them after. It then checks the notification settings and picks an id and a target intent.
 * showNotification puts the fetched sender into that intent and calls sendNotification, which
 * merges the message into a cached list for the id and chooses a big-text or inbox style, with the
 * avatar loaded and cropped to a circle by setLargeIconWithPhoto and getCircleBitmap.
 */
package com.evnerel.dieselist.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.crashlytics.android.Crashlytics;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.gcm.GcmListenerService;
import com.evnerel.dieselist.DieselistApplication;
import com.evnerel.dieselist.LogInActivity;
import com.evnerel.dieselist.ProfileActivity;
import com.evnerel.dieselist.R;
import com.evnerel.dieselist.RewardActivity;
import com.evnerel.dieselist.SettingsActivity;
import com.evnerel.dieselist.fragment.ProfileFragment;
import com.evnerel.dieselist.viewmodel.Confirmation;
import com.evnerel.dieselist.viewmodel.Diese;
import com.evnerel.dieselist.viewmodel.Dieser;
import com.evnerel.dieselist.viewmodel.PushMessage;
import com.evnerel.dieselist.viewmodel.PushMessage.PushType;
import com.evnerel.dieselist.ws.DieselistServices;
import com.evnerel.dieselist.ws.DieselistServices.TokenKind;
import com.evnerel.dieselist.ws.DieselistServices.TokenKindId;
import com.evnerel.dieselist.ws.DieselistServices.TokenKindType;
import com.smartnsoft.droid4me.cache.Values;
import com.smartnsoft.droid4me.log.Logger;
import com.smartnsoft.droid4me.log.LoggerFactory;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class DieselistGcmListenerService
    extends GcmListenerService
{
  public static final String SHOW_INTERNAL_NOTIFICATION_ACTION = "showInternalNotification";

  public static final String MESSAGE_EXTRA = "messageExtra";

  /**
   * Fixed ids for the comment and like types: every push of one such type reuses one notification
   * and one cached message list, while the other types use the current time as id and get a
   * notification each.
   */
  public static final int DIESE_COMMENT_NOTIFICATION_ID = 1;

  public static final int CONFIRM_COMMENT_NOTIFICATION_ID = 2;

  public static final int DIESE_LIKE_NOTIFICATION_ID = 3;

  public static final int CONFIRM_LIKE_NOTIFICATION_ID = 4;

  private static final Logger log = LoggerFactory.getInstance(GcmListenerService.class);

  /**
   * Filled in by generateNotification and kept between calls.
   */
  private Dieser owner;

  /**
   * Set for diese and confirmation pushes only.
   */
  private Diese diese;

  private Confirmation confirmation;

  /**
   * The push's sender, fetched at the start of every generateNotification call and read by
   * showNotification to put into the profile intent.
   */
  private Dieser dieser;

  /**
   * Called when message is received.
   *
   * @param from        SenderID of the sender.
   * @param originalBundle Data bundle containing message data as key/value pairs.
   */
  @Override
  public void onMessageReceived(final String from, final Bundle originalBundle)
  {
    super.onMessageReceived(from, originalBundle);

    if (log.isDebugEnabled())
    {
      log.debug("Received message from '" + from + "' with data '" + originalBundle.toString());
    }
    // The "content" of a push is the PushMessage JSON
    try
    {
      // A push without "content" passes null, which generateNotification only logs as a warning.
      final String content = originalBundle.getString("content");
      // Malformed JSON throws an IOException that is logged here, so that push shows no
      // notification but the "custom" check below still runs.
      generateNotification(this, content == null ? null : new ObjectMapper().readValue(content, PushMessage.class), PreferenceManager.getDefaultSharedPreferences(this));
    } catch (IOException | CloneNotSupportedException exception)
    {
      if (log.isErrorEnabled())
      {
        log.error("An error occurred when try to read the push message", exception);
      }
    }

    // This check runs whether or not the content handling above succeeded.
    if (from.equals("YOUR_SENDER_ID"))
    {
      final String customDataString = originalBundle.getString("custom");

      if (customDataString != null)
      {
        // We check for a configuration change for feature: extra
        try
        {
          final JSONObject customData = new JSONObject(customDataString);
          // A missing "a" object or "extra" key throws a JSONException, caught below; only a true
          // value remembers the Extras token.
          if (customData.getJSONObject("a").getBoolean("extra"))
          {
            DieselistApplication.getTokenKeeper().rememberToken(TokenKind.Extras);
          }
        } catch (JSONException e)
        {
          if (log.isErrorEnabled())
          {
            log.error("An error occurred when try to read the extra json", e);
          }
        }
      }
    }
  }

  @Override
  public void onDeletedMessages()
  {
    super.onDeletedMessages();
  }

  @Override
  public void onMessageSent(String s)
  {
    super.onMessageSent(s);
  }

  @Override
  public void onSendError(String s, String s1)
  {
    super.onSendError(s, s1);
  }


  /**
   * Data is refreshed first and the notification decided afterwards, so a cache failure in the
   * refresh still lets a notification be shown.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void generateNotification(final Context context, final PushMessage pushMessage, final SharedPreferences preferences) throws CloneNotSupportedException
  {
    if (pushMessage == null)
    {
      if (log.isWarnEnabled())
      {
        log.warn("Impossible to create notification the push message object is null");
      }
      return;
    }

    // The millisecond clock gives each non-grouped push its own id; it is later cast to int, so
    // only its low 32 bits serve as the notification id and the PendingIntent request code.
    final long notificationId = System.currentTimeMillis();

    try
    {
      // The sender is fetched before the switch, for every type, because showNotification always
      // puts it into the intent.
      dieser = DieselistServices.getInstance().getDieser(false, String.valueOf(pushMessage.dieserId));

      switch (pushMessage.type)
      {
        case DIESE:
        case DIESE_LIKE:
        case DIESE_COMMENT:
        {
          // Tokens keyed by the sender's id are remembered before the fetches and broadcast only
          // after them, so listeners are told once the fresh data is in the cache.
          DieselistApplication.getTokenKeeper().rememberTokens(new TokenKindId(TokenKindType.Dieser, pushMessage.dieserId),
              TokenKind.Diese, TokenKind.ActivityFriends, TokenKind.Like, TokenKind.Friend);
          diese = DieselistServices.getInstance().getDiese(false, String.valueOf(pushMessage.id));

          // The owner of the diese is resolved through the diese's dieserId, which needs the diese
          // fetched just before.
          owner = DieselistServices.getInstance().getDieser(true, diese.dieserId);

          // The current user's friends activity is fetched for its side effect on the cache; the
          // returned value is not kept.
          DieselistServices.getInstance().getFriendsActivity(String.valueOf(LogInActivity.getCurrentDieserId(preferences)), "");

          DieselistApplication.getTokenKeeper().broadcast(TokenKind.Diese, TokenKind.Dieser, TokenKind.ActivityFriends, TokenKind.Like, TokenKind.Friend, new TokenKindId(TokenKindType.Dieser,
              pushMessage.dieserId));
          break;
        }
        case CONFIRMATION:
        case CONFIRM_LIKE:
        case CONFIRM_COMMENT:
        {
          DieselistApplication.getTokenKeeper().rememberTokens(new TokenKindId(TokenKindType.Dieser, pushMessage.dieserId),
              TokenKind.Diese, TokenKind.Confirmation, TokenKind.ActivityFriends, TokenKind.Like, TokenKind.Friend);
          // A confirmation points to its diese, whose dieser is the owner, so the three fetches
          // must run in this order.
          confirmation = DieselistServices.getInstance().getConfirmation(false, String.valueOf(pushMessage.id));

          diese = DieselistServices.getInstance().getDiese(false, String.valueOf(confirmation.dieseId));
          owner = DieselistServices.getInstance().getDieser(false, diese.dieserId);

          DieselistServices.getInstance().getFriendsActivity(String.valueOf(LogInActivity.getCurrentDieserId(preferences)), "");

          DieselistApplication.getTokenKeeper().broadcast(TokenKind.Diese, TokenKind.Dieser, TokenKind.Confirmation, TokenKind.ActivityFriends, TokenKind.Like, TokenKind.Friend, new TokenKindId(TokenKindType.Dieser,
              pushMessage.dieserId));
          break;
        }
        case ACCEPT_FRIEND:
        {

          DieselistApplication.getTokenKeeper().rememberTokens(new TokenKindId(TokenKindType.Dieser, pushMessage.dieserId),
              TokenKind.ActivityFriends, TokenKind.Friend);

          DieselistServices.getInstance().getFriendsActivity(String.valueOf(LogInActivity.getCurrentDieserId(preferences)), "");
          // Accepting a friend also changes the friend list, so it is fetched along with the
          // activity.
          DieselistServices.getInstance().getFriends(String.valueOf(LogInActivity.getCurrentDieserId(preferences)));

          DieselistApplication.getTokenKeeper().broadcast(TokenKind.Dieser, new TokenKindId(TokenKindType.Dieser, pushMessage.dieserId), TokenKind.ActivityFriends, TokenKind.Friend);
          break;
        }
        case ADD_FRIEND:
        {
          DieselistApplication.getTokenKeeper().rememberTokens(new TokenKindId(TokenKindType.Dieser, pushMessage.dieserId),
              TokenKind.ActivityFriends);

          DieselistServices.getInstance().getFriendsActivity(String.valueOf(LogInActivity.getCurrentDieserId(preferences)), "");

          DieselistApplication.getTokenKeeper().broadcast(TokenKind.Dieser, new TokenKindId(TokenKindType.Dieser, pushMessage.dieserId), TokenKind.ActivityFriends);
          break;
        }
        // Glide's clearMemory must run on the main thread, hence the post, while clearDiskCache
        // must run off it, as this service callback does.
        case PHOTO:
        {
          // You need to do this on the main thread.
          new Handler(Looper.getMainLooper()).post(new Runnable()
          {
            @Override
            public void run()
            {
              Glide.get(getApplicationContext())
                  .clearMemory();
            }
          });

          Glide.get(getApplicationContext())
              .clearDiskCache();


          // Broadcast

          DieselistApplication.getTokenKeeper().rememberTokensAndBroadcast(TokenKind.Dieser, TokenKind.Diese, TokenKind.Confirmation, TokenKind.ActivityFriends, TokenKind.Like, TokenKind.Friend);
          break;
        }
      }
    } catch (Values.CacheException exception)
    {
      if (log.isErrorEnabled())
      {
        log.error("Cannot retrieve the diese with the dieseId :'" + pushMessage.id + "' for the notification");
      }
    }

    // With all notifications off, no notification is posted and the reward screen is not started.
    // PHOTO and DIESE_REWARD pushes match none of the branches below and show nothing.
    if (SettingsActivity.isAllNotificationEnabled(preferences))
    {
      final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());

      builder.setSmallIcon(R.drawable.ic_diese);

      builder.setColor(getResources().getColor(R.color.color_accent));

      // Friend requests are not subject to any per-type setting, only to the global switch.
      if (PushType.ADD_FRIEND == pushMessage.type)
      {
        showNotification(context, pushMessage, builder, notificationId, new Intent(context, ProfileActivity.class));
      }

      else if (PushType.ACCEPT_FRIEND == pushMessage.type)
      {
        // Show the reward only if the push notification is received while the app is in the foreground
        if (!DieselistApplication.isAppOnBackground() && pushMessage != null && pushMessage.extras != null)
        {
          // NEW_TASK is required because the activity is started from a service context.
          startActivity(new Intent(context, RewardActivity.class).putExtra("pushMessageExtra", pushMessage).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        else
        {
          // The profile that the notification opens shows the reward
          showNotification(context, pushMessage, builder, notificationId, new Intent(context, ProfileActivity.class).putExtra(ProfileFragment.FIRST_FRIEND, pushMessage));
        }
      }

      // Verify if it is a diese notification and if the diese notifications are enabled
      else if ((pushMessage.type == PushType.DIESE && SettingsActivity.isDieseNotificationsEnabled(preferences)))
      {
        // A diese push uses the time-based id, so each one stays as its own notification.
        showNotification(context, pushMessage, builder, notificationId, new Intent(context, ProfileActivity.class));
      }

      // Verify if it is a confirmation notification and if the confirmation notifications are enabled
      else if (pushMessage.type == PushType.CONFIRMATION && SettingsActivity.isConfirmationNotificationsEnabled(preferences))
      {
        showNotification(context, pushMessage, builder, notificationId, new Intent(context, ProfileActivity.class));
      }

      // Verify if it is a diese comment notification and if the comment notifications are enabled
      else if ((pushMessage.type == PushType.DIESE_COMMENT && SettingsActivity.isCommentNotificationEnabled(preferences)))
      {
        // Comments on dieses share one fixed id, so they stack into the grouped notification built
        // by sendNotification.
        showNotification(context, pushMessage, builder, DIESE_COMMENT_NOTIFICATION_ID, new Intent(context, ProfileActivity.class));
      }

      // Verify if it is a confirmation comment notification and if the comment notifications are enabled
      else if ((pushMessage.type == PushType.CONFIRM_COMMENT && SettingsActivity.isCommentNotificationEnabled(preferences)))
      {
        showNotification(context, pushMessage, builder, CONFIRM_COMMENT_NOTIFICATION_ID, new Intent(context, ProfileActivity.class));
      }

      // Verify if it is a diese like notification and if the like notifications are enabled
      else if ((pushMessage.type == PushType.DIESE_LIKE && SettingsActivity.isLikeNotificationEnabled(preferences)))
      {
        showNotification(context, pushMessage, builder, DIESE_LIKE_NOTIFICATION_ID, new Intent(context, ProfileActivity.class));
      }

      // Verify if it is a confirmation like notification and if the like notifications are enabled
      else if ((pushMessage.type == PushType.CONFIRM_LIKE && SettingsActivity.isLikeNotificationEnabled(preferences)))
      {
        showNotification(context, pushMessage, builder, CONFIRM_LIKE_NOTIFICATION_ID, new Intent(context, ProfileActivity.class));
      }
    }
  }


  /**
   * Shows the notification of the push under the id, titled with the nickname of its dieser: a tap opens that dieser's
   * profile.
   */
  private void showNotification(final Context context, final PushMessage pushMessage, final NotificationCompat.Builder builder, final long notificationId, final Intent intent)
  {
    // NEW_TASK is required because the pending intent starts the activity from outside any
    // activity.
    intent.putExtra(ProfileFragment.DIESER_EXTRA, dieser).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same request
    // code, so a grouped notification opens the profile of its newest sender.
    final PendingIntent contentIntent = PendingIntent.getActivity(context, (int) notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    // The summary is non-null only for the comment and like types, which are the only ones whose
    // inbox layout uses it.
    sendNotification(context, System.currentTimeMillis(), pushMessage, builder, pushMessage.nickName, new SpannableString(pushMessage.message), contentIntent, notificationId, computeSummaryMessage(context, pushMessage));
  }

  /**
   * Shows a notification, grouping the messages cached under the same notification id
   */
  public static void sendNotification(final Context context, final long time, final PushMessage pushMessage, final NotificationCompat.Builder notificationBuilder, final String title,
                                      Spannable message, final PendingIntent contentIntent,
                                      final long notificationId, final Spannable notificationSummaryMessage)
  {
    // The newest message goes to index 0 so the inbox lists newest first; the list is only
    // extended and saved when the cache already holds one for this id.
    ArrayList<String> messages = null;

    try
    {
      messages = DieselistServices.getInstance().getNotificationMessagesFromCache(notificationId);
      if (messages != null)
      {
        messages.add(0, message.toString());
        DieselistServices.getInstance().saveNotificationMessagesInCache(messages, notificationId);
      }
    } catch (Values.CacheException exception)
    {
      if (log.isErrorEnabled())
      {
        log.error("An error occurred when try to retrieve the list of notification messages with the id :'" + notificationId + "'", exception);
      }
    }

    final NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
    final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();

    // DIESE, CONFIRMATION and DIESE_REWARD get high priority; DIESE_REWARD gets no avatar, and any
    // other type gets only the title, intent and defaults set below.
    switch (pushMessage.type)
    {
      case DIESE:
      case CONFIRMATION:
      {
        setLargeIconWithPhoto(context, pushMessage.photoUrl, notificationBuilder);

        notificationBuilder.setPriority(Notification.PRIORITY_HIGH).setContentText(message);
        style.bigText(message);
        style.setBigContentTitle(title);
        notificationBuilder.setStyle(style);

        break;
      }

      case DIESE_COMMENT:
      case DIESE_LIKE:
      case CONFIRM_COMMENT:
      case CONFIRM_LIKE:
      {
        String number_of_messages;

        if (pushMessage.type == PushType.DIESE_LIKE || pushMessage.type == PushType.CONFIRM_LIKE)
        {
          // The count string is formatted with the size of the cached list, including the message
          // just added.
          number_of_messages = context.getString(R.string.PushNotification_likes, messages.size());
        }

        else
        {
          number_of_messages = context.getString(R.string.PushNotification_comments, messages.size());
        }

        // A single cached message is shown like a plain notification, with avatar and big text.
        if (messages.size() == 1)
        {
          setLargeIconWithPhoto(context, pushMessage.photoUrl, notificationBuilder);

          notificationBuilder.setContentText(message);
          style.bigText(message);
          style.setBigContentTitle(title);
          notificationBuilder.setStyle(style);
        }

        else
        {
          // For example three cached likes give a content text such as "3 likes - <newest
          // message>", the count wording coming from the string resource.
          notificationBuilder.setContentText(number_of_messages + " - " + notificationSummaryMessage);

          final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
          // Up to seven messages are all listed; a longer list shows its first eight entries,
          // indices 0 to 7, so with ten cached messages the two oldest are left out.
          if (messages.size() <= 7)
          {
            for (int i = 0; i < messages.size(); i++)
            {
              inboxStyle.addLine(messages.get(i));
            }
            inboxStyle.setSummaryText(number_of_messages + " - " + notificationSummaryMessage);
          }
          else
          {
            for (int i = 0; i <= 7; i++)
            {
              inboxStyle.addLine(messages.get(i));
            }
            inboxStyle.setSummaryText(number_of_messages + " - " + notificationSummaryMessage);
          }

          inboxStyle.setBigContentTitle(title);

          notificationBuilder.setStyle(inboxStyle);
        }
        break;
      }
      case ACCEPT_FRIEND:
      case ADD_FRIEND:
      {
        setLargeIconWithPhoto(context, pushMessage.photoUrl, notificationBuilder);
        notificationBuilder.setContentText(message);
        style.bigText(message);
        style.setBigContentTitle(title);
        notificationBuilder.setStyle(style);
        break;
      }
      case DIESE_REWARD:
      {
        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        notificationBuilder.setContentText(message);
        style.bigText(message);
        style.setBigContentTitle(title);
        notificationBuilder.setStyle(style);
        break;
      }

      default:
        break;
    }

    notificationBuilder.setContentTitle(title).setContentIntent(contentIntent).setWhen(time).setDefaults(Notification.DEFAULT_SOUND);
    notificationBuilder.setAutoCancel(true);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      // An empty vibration pattern is set on API 21 and up.
      notificationBuilder.setVibrate(new long[0]);
    }

    // Fields of the built notification are changed after build. The defaults assignment below
    // replaces the builder's DEFAULT_SOUND with vibrate and lights, so the only sound set is the
    // custom one for DIESE and CONFIRMATION.
    final Notification notification = notificationBuilder.build();

    // Play the new notification sound
    if (pushMessage.type == PushType.DIESE || pushMessage.type == PushType.CONFIRMATION)
    {
      notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.diese);
    }

    // vibrate and flash the lights
    notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;

    // and show it
    notificationManager.notify((int) notificationId, notification);
  }

  /**
   * Allows to set the large icon of the notification and it crop the image to be circular
   */
  public static void setLargeIconWithPhoto(final Context context, final String photoUrl, final NotificationCompat.Builder notificationBuilder)
  {
    // Below API 16 no large icon is set.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
    {
      final int imageSize = context.getResources().getDimensionPixelSize(R.dimen.avatarBigSize);

      try
      {
        if (!TextUtils.isEmpty(photoUrl))
        {
          // Glide's FutureTarget.get blocks until the image is loaded at imageSize by imageSize
          // pixels, so this must run off the main thread.
          final FutureTarget<Bitmap> futureBitmap = Glide.with(context).load(photoUrl).asBitmap().into(imageSize, imageSize);

          Bitmap originalBitmap = futureBitmap.get();
          // A mutable ARGB_8888 copy is made so the cropping works on a bitmap that Glide does not
          // own.
          originalBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);

          if (originalBitmap != null)
          {
            Bitmap newBitmap = null;
            // The circular crop is only applied on API 21 and up; a null result from
            // getCircleBitmap falls back to the square copy.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
              newBitmap = getCircleBitmap(originalBitmap);
            }
            notificationBuilder.setLargeIcon(newBitmap != null ? newBitmap : originalBitmap);
          }
        }
      } catch (InterruptedException exception)
      {
        if (log.isErrorEnabled())
        {
          log.error("An error occurred when try to retrieve the avatar for the notification", exception);
        }
      } catch (ExecutionException exception)
      {
        if (log.isErrorEnabled())
        {
          log.error("An error occurred when try to retrieve the avatar for the notification", exception);
        }
      }
    }
  }

  /**
   * The grouped types sum up with the newest message; other types return null, which
   * sendNotification never reads for them.
   */
  private Spannable computeSummaryMessage(final Context context, final PushMessage pushMessage)
  {
    switch (pushMessage.type)
    {
      // The grouped notifications sum up with the newest message
      case DIESE_COMMENT:
      case CONFIRM_COMMENT:
      case DIESE_LIKE:
      case CONFIRM_LIKE:
        return new SpannableString(pushMessage.message);
      default:
        return null;
    }
  }

  /**
   * Center-crops the bitmap to a square whose side is the shorter edge, draws an opaque oval, then
   * draws the crop with SRC_IN so only pixels inside the oval remain. The input is recycled on
   * success, so callers must not use it afterwards; on any failure null is returned and the input
   * is left untouched.
   */
  public static Bitmap getCircleBitmap(Bitmap bitmap)
  {
    try
    {
      final Bitmap output;

      final Bitmap croppedBitmap;

      int imageOffset = 0;

      if (bitmap.getWidth() >= bitmap.getHeight())
      {
        // For example a 200 by 120 image gives an offset of 100 - 60 = 40, so the square spans x
        // from 40 to 160.
        imageOffset = bitmap.getWidth() / 2 - bitmap.getHeight() / 2;

        croppedBitmap = Bitmap.createBitmap(bitmap, imageOffset, 0, bitmap.getHeight(), bitmap.getHeight());
      }

      else
      {
        imageOffset = bitmap.getHeight() / 2 - bitmap.getWidth() / 2;

        croppedBitmap = Bitmap.createBitmap(bitmap, 0, imageOffset, bitmap.getWidth(), bitmap.getWidth());
      }

      output = Bitmap.createBitmap(croppedBitmap.getWidth(), croppedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
      final Canvas canvas = new Canvas(output);

      // Only the oval's alpha matters, since SRC_IN keeps the bitmap's own colours wherever the
      // oval is opaque.
      final int color = Color.RED;
      final Paint paint = new Paint();
      final Rect rect = new Rect(0, 0, croppedBitmap.getWidth(), croppedBitmap.getHeight());
      final RectF rectF = new RectF(rect);

      paint.setAntiAlias(true);
      // The canvas is cleared to fully transparent so the corners outside the oval stay
      // see-through.
      canvas.drawARGB(0, 0, 0, 0);
      paint.setColor(color);
      canvas.drawOval(rectF, paint);

      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
      canvas.drawBitmap(croppedBitmap, rect, rect, paint);
      croppedBitmap.recycle();
      bitmap.recycle();

      return output;
    } catch (Exception exception)
    {
      if (log.isErrorEnabled())
      {
        log.error("An error occurred while try to get the circle bitmap", exception);
      }
      // The exception is sent to Crashlytics only when Fabric has been initialized.
      if (Fabric.isInitialized())
      {
        Crashlytics.getInstance().core.logException(exception);
      }
      return null;
    }
  }
}
