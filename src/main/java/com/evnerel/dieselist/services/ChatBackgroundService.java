/*
 * Keeps the logged-in user's chat presence in a Firebase Realtime Database in step with app
 * lifecycle actions, and builds chat notifications. onCreate resolves references under the "chat"
 * node, but only when a login is stored. onStartCommand then switches on each start intent's
 * action to record the watched room, write is_online and a last-seen timestamp, or stop the
 * service. onDestroy detaches registered listeners and, unless STOP_ACTION set isStoppingService,
 * broadcasts RESTART_SERVICE_ACTION. The static sendNotification caches rooms and messages through
 * DieselistServices, loads the sender photo in a SmartCommands command, then finishes the builder
 * on the main looper and posts it via finalizeNotification.
 */
package com.evnerel.dieselist.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.evnerel.dieselist.HomeActivity;
import com.evnerel.dieselist.LogInActivity;
import com.evnerel.dieselist.R;
import com.evnerel.dieselist.viewmodel.ChatNotificationMessage;
import com.evnerel.dieselist.ws.DieselistServices;
import com.smartnsoft.droid4me.app.SmartCommands;
import com.smartnsoft.droid4me.cache.Values;
import com.smartnsoft.droid4me.log.Logger;
import com.smartnsoft.droid4me.log.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChatBackgroundService extends Service {
    /**
     * Actions read by onStartCommand from the start intent, except RESTART_SERVICE_ACTION, which
     * onDestroy broadcasts instead of receiving.
     */
    public static final String STOP_ACTION = "stopAction";
    public static final String RESTART_SERVICE_ACTION = "com.evnerel.dieselist.RestartSensor";
    public static final String NONE_ACTIVE_CHAT_ROOM_ACTION = "noneActiveChatRoomAction";
    public static final String ACTIVE_CHAT_ROOM_ACTION = "activeChatRoomAction";
    public static final String APP_GOES_TO_BACKGROUND_ACTION = "appGoesToBackgroundAction";
    public static final String APP_GOES_TO_FOREGROUND_ACTION = "appGoesToForegroundAction";
    public static final String HOME_ACTIVITY_FINISHED_ACTION = "appProcessKilledAction";

    /**
     * Extra holding the room key for ACTIVE_CHAT_ROOM_ACTION; if it is absent, the watched key
     * keeps its previous value.
     */
    public static final String ROOM_KEY_EXTRA = "roomKeyExtra";

    public static final int NOTIFICATION_CHAT_ID = 1;
    public static final int REACTION_NOTIFICATION_ID = 2;

    /**
     * Channel id registered in sendNotification on Android O and later, where a notification needs
     * a channel.
     */
    public static final String CHAT_DIESELIST_CHANNEL_ID = "chat_dieselist";

    private static Logger log = LoggerFactory.getInstance(ChatBackgroundService.class);

    /**
     * Built in onCreate, these stay null when no user is logged in at creation, which is why
     * onStartCommand rebuilds user before writing to it.
     */
    private DatabaseReference user;
    private DatabaseReference members;
    private DatabaseReference users;
    private DatabaseReference rooms;

    private String lastMessage;
    private String mimeType;
    private String nickName;
    private String photoUrl;
    private String groupName;
    private String type;

    /**
     * Key of the room the user is viewing, set by ACTIVE_CHAT_ROOM_ACTION and cleared by
     * NONE_ACTIVE_CHAT_ROOM_ACTION; null means no room is open.
     */
    public String currentUserChatRoomWatchedKey;

    private DataSnapshot dataSnapshotOfRoom;
    private boolean isAppOnBackground;
    private boolean isHomeActivityFinished = true;
    private boolean firstime = true;
    /**
     * True only after STOP_ACTION, so onDestroy can tell a requested stop from one forced by the
     * system.
     */
    private boolean isStoppingService = false;

    /**
     * Each listener is keyed by the reference it is attached to, so onDestroy can detach it from
     * that same reference.
     */
    private HashMap<DatabaseReference, ValueEventListener> dataReferenceListenerMap = new HashMap<>();
    private HashMap<DatabaseReference, ChildEventListener> childReferenceListenerMap = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();

        if (log.isDebugEnabled()) {
            log.debug("OnCreate ");
        }

        // With no stored login there is no user id to build the chat/users path from, so setup
        // stops and every reference field stays null.
        if (!LogInActivity.hasLoggedIn(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()))) {
            if (log.isWarnEnabled()) {
                log.warn("There is no user logged in ");
            }
            return;
        }

        // Initialise Firebase
        if (log.isDebugEnabled()) {
            log.debug("Initialisation de Firebase ");
        }

        // Firebase must be initialised before FirebaseDatabase.getInstance is called in the lines
        // below.
        FirebaseApp.initializeApp(getApplicationContext());

        // Points at chat/users/<current user id>; the id is turned into a string because child
        // keys are strings.
        user = FirebaseDatabase.getInstance().getReference()
                .getRoot()
                .child("chat")
                .child("users")
                .child(String.valueOf(LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()))));

        members = FirebaseDatabase.getInstance().getReference()
                .getRoot()
                .child("chat")
                .child("members");

        users = FirebaseDatabase.getInstance().getReference()
                .getRoot()
                .child("chat")
                .child("users");

        rooms = FirebaseDatabase.getInstance().getReference()
                .getRoot()
                .child("chat")
                .child("rooms");

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());
        mBuilder.setSmallIcon(R.drawable.ic_diese);
        mBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.color_accent));
    }

    @Override
    public void onDestroy() {
        // Listeners are detached before anything else, so no database callback reaches a destroyed
        // service; the finally block still calls super.onDestroy if a removal throws.
        try {
            // Stops listening
            for (Map.Entry<DatabaseReference, ValueEventListener> entry : this.dataReferenceListenerMap.entrySet()) {
                DatabaseReference reference = entry.getKey();
                reference.removeEventListener(entry.getValue());
            }

            for (Map.Entry<DatabaseReference, ChildEventListener> entry : this.childReferenceListenerMap.entrySet()) {
                DatabaseReference reference = entry.getKey();
                reference.removeEventListener(entry.getValue());
            }

            if (log.isInfoEnabled()) {
                log.debug("The chat service is about to be destroyed");
            }

            if (!isStoppingService) {
                // Unless the service was stopped on purpose, ask for it to be restarted
                Intent broadcastIntent = new Intent(RESTART_SERVICE_ACTION);
                sendBroadcast(broadcastIntent);
            }
        } finally {
            super.onDestroy();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, which the system can pass when it restarts the service, or one without an
        // action changes no state.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTIVE_CHAT_ROOM_ACTION: {
                    if (intent.hasExtra(ROOM_KEY_EXTRA)) {
                        currentUserChatRoomWatchedKey = intent.getStringExtra(ROOM_KEY_EXTRA);
                    }
                    break;
                }
                case NONE_ACTIVE_CHAT_ROOM_ACTION: {
                    this.currentUserChatRoomWatchedKey = null;
                    break;
                }
                case APP_GOES_TO_BACKGROUND_ACTION: {
                    // We indicate to the others that we are offline and update the timestamp with the current one
                    if (user == null) {
                        // user is null here when onCreate returned early for lack of a login, so
                        // the reference is rebuilt before writing; the next two cases repeat this
                        // rebuild.
                        user = FirebaseDatabase.getInstance().getReference()
                                .getRoot()
                                .child("chat")
                                .child("users")
                                .child(String.valueOf(LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()))));
                    }
                    user.child("is_online").setValue(false);
                    // ServerValue.TIMESTAMP is filled in by the database server, so the last-seen
                    // time does not depend on the device clock.
                    user.child("timestamp").setValue(ServerValue.TIMESTAMP);

                    isAppOnBackground = true;
                    break;
                }
                case APP_GOES_TO_FOREGROUND_ACTION: {
                    // We indicate to the others that we are online
                    if (user == null) {
                        user = FirebaseDatabase.getInstance().getReference()
                                .getRoot()
                                .child("chat")
                                .child("users")
                                .child(String.valueOf(LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()))));
                    }
                    user.child("is_online").setValue(true);

                    isAppOnBackground = false;
                    break;
                }
                case HOME_ACTIVITY_FINISHED_ACTION: {
                    // We indicate to the others that we are offline
                    if (user == null) {
                        user = FirebaseDatabase.getInstance().getReference()
                                .getRoot()
                                .child("chat")
                                .child("users")
                                .child(String.valueOf(LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()))));
                    }
                    user.child("is_online").setValue(false);

                    // Unlike the background case, no timestamp is written, and isAppOnBackground
                    // is left false.
                    isAppOnBackground = false;
                    break;
                }
                case STOP_ACTION : {
                    // The flag must be set before stopSelf, because onDestroy reads it to decide
                    // whether to broadcast a restart request.
                    this.isStoppingService = true;
                    this.stopSelf();
                    // START_NOT_STICKY tells the system not to recreate the service after this
                    // requested stop.
                    return START_NOT_STICKY;
                }
                default:
                    break;
            }
        }

        // Every other action returns the base Service start mode, START_STICKY, so the system may
        // recreate the service after killing it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means the service cannot be bound; it is driven only through start
        // intents.
        return null;
    }

    /**
     * Shows a notification for one incoming message or reaction, filling the builder passed in. It
     * does nothing when senderId is null, no login is stored, the sender is the current user, or
     * roomKey equals currentRoomKey. After that check, roomKey and messageType must be non-null,
     * since equals is called on them. Message notifications are grouped from cached history, while
     * reactions are shown one at a time. Most branches post the notification later, from a
     * Runnable on the main looper, so the call returns before anything is shown.
     */
    public static void sendNotification(final Context context, final String photoUrl, final NotificationCompat.Builder mBuilder,
                                        final String nickName, final String groupName, final String message,
                                        final String roomKey, final String messageId, final String senderId, final String messageType,
                                        boolean showAlways, final String currentRoomKey) {

        // Assigned once in the message branch, so the inner Runnable can capture it as final for
        // the plural title.
        final int notificationMessageSize;

        if (senderId != null &&
                LogInActivity.getLogin(PreferenceManager.getDefaultSharedPreferences(context)) != null &&
                // The message should not be triggered by the current user
                !senderId.equals(String.valueOf(LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(context)))) &&
                // No room is being watched or the message comes from a different room
                (currentRoomKey == null || !roomKey.equals(currentRoomKey))) {
            try {
                // Intent launched when clicking on the message
                Intent hackMatchIntent;

                final NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

                // Channels exist only from Android O; calling createNotificationChannel again with
                // the same id does not add a second channel, so repeating it on each call is
                // allowed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    CharSequence name = context.getString(R.string.notification_channel_chat_title);
                    String description = context.getString(R.string.notification_channel_chat_description);
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel channel = new NotificationChannel(ChatBackgroundService.CHAT_DIESELIST_CHANNEL_ID, name, importance);
                    channel.setDescription(description);
                    // Register the channel with the system
                    notificationManager.createNotificationChannel(channel);
                }

                // Ordinary messages build a grouped inbox notification from the cache and return
                // inside this block; only reactions reach the code after it.
                if (!messageType.equals("reaction")) {

                    // Save chat key in list key of cache
                    DieselistServices.getInstance().saveChatKeyInCache(roomKey);

                    // Get list key of cache
                    ArrayList<String> chatKeys = DieselistServices.getInstance().getChatKeysFromCache();

                    // Check if ChatKeyCache contains current room , if not  , add to chatKeyCache
                    boolean add = true;
                    // If the list read back lacks roomKey, it is added locally so the room count
                    // below includes the current room; this local list only feeds that count.
                    for (String key : chatKeys) {
                        if (key.equals(roomKey)) {
                            add = false;
                            break;
                        }
                    }

                    if (add) {
                        chatKeys.add(roomKey);
                    }

                    // Add new notification message to list
                    ArrayList<ChatNotificationMessage> notificationMessages = DieselistServices.getInstance().getNotificationMessagesFromCache();
                    if (notificationMessages != null && message != null) {
                        final ChatNotificationMessage notificationMessage = new ChatNotificationMessage(message, nickName, groupName, roomKey, messageType);
                        // Index 0 keeps the list newest first, so the inbox shows the latest lines
                        // at the top; a null message is not added, but the counts are still taken.
                        notificationMessages.add(0, notificationMessage);
                        // Save added message to list
                        DieselistServices.getInstance().saveNotificationMessagesInCache(notificationMessages);
                    }

                    // Example: with cached keys [R] and two cached messages, a new message from R
                    // gives chatKeysSize 1 and notificationMessageSize 3, so the single-room
                    // branch runs; a message from room S instead gives chatKeysSize 2 and the
                    // summary branch.
                    final int chatKeysSize = chatKeys != null ? chatKeys.size() : 0;
                    notificationMessageSize = notificationMessages != null ? notificationMessages.size() : 0;

                    if (log.isInfoEnabled()) {
                        log.info("There are " + chatKeysSize + " keys for " + notificationMessageSize + " messages");
                    }

                    // One room: the sender photo is set as the large icon inside a SmartCommands
                    // guarded command, and the rest of the builder is finished by a Runnable
                    // posted to the main looper.
                    if (chatKeysSize == 1) {
                        final Handler handler = new Handler(android.os.Looper.getMainLooper());
                        final ArrayList<ChatNotificationMessage> finalNotificationMessages = notificationMessages;
                        SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(context) {
                            @Override
                            protected void runGuarded() throws Exception {

                                DieselistGcmListenerService.setLargeIconWithPhoto(context, photoUrl, mBuilder);

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The same count both picks the plural form and fills its
                                        // placeholder, e.g. 3 gives the plural text for three
                                        // messages.
                                        final String title = context.getResources().getQuantityString(R.plurals.PushNotification_messages, notificationMessageSize, notificationMessageSize);
                                        NotificationCompat.InboxStyle inboxStyle = computeInboxMessagesStyle(context, mBuilder, finalNotificationMessages, title, false);
                                        // A non-empty group name titles both the expanded and the
                                        // collapsed view; otherwise the sender nickname does.
                                        inboxStyle.setBigContentTitle((groupName != null && !groupName.isEmpty()) ? groupName : nickName);
                                        mBuilder.setStyle(inboxStyle);

                                        mBuilder.setContentTitle((groupName != null && !groupName.isEmpty()) ? groupName : nickName);

                                        Intent homeActivity = new Intent(context, HomeActivity.class)
                                                .putExtra(HomeActivity.Companion.getFRAGMENT_INDEX_TO_SLIDE_EXTRA(), HomeActivity.Companion.getCHAT_FRAGMENT_INDEX())
                                                .putExtra("roomKey", roomKey)
                                                .putExtra("messageIdExtra", messageId)
                                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                        // Request code 0 with FLAG_UPDATE_CURRENT reuses one
                                        // pending intent and replaces its extras, so a tap opens
                                        // the room and message of the latest notification.
                                        final PendingIntent notificationIntent = PendingIntent.getActivity(context, 0, homeActivity, PendingIntent.FLAG_UPDATE_CURRENT);

                                        ChatBackgroundService.finalizeNotification(notificationIntent, mBuilder, notificationManager, messageType);
                                    }
                                });
                            }
                        });

                        // Returning here skips the reaction path; the notification is posted only
                        // once the command and the posted Runnable have run.
                        return;
                    } else {
                        // Several rooms: the title carries both counts, e.g. 5 messages across 2
                        // rooms, and each inbox line names its author and group.
                        final String title = context.getString(R.string.PushNotification_messages_multiple_chat, notificationMessageSize, chatKeysSize);

                        // The large icon is cleared so that no single sender's photo stands for a
                        // summary of several rooms.
                        mBuilder.setLargeIcon(null);
                        mBuilder.setSmallIcon(R.drawable.ic_diese);
                        mBuilder.setColor(ContextCompat.getColor(context, R.color.color_accent));

                        NotificationCompat.InboxStyle inboxStyle = computeInboxMessagesStyle(context, mBuilder, notificationMessages, title, true);
                        inboxStyle.setBigContentTitle(context.getString(R.string.applicationName));
                        mBuilder.setContentTitle(context.getString(R.string.applicationName));
                        mBuilder.setStyle(inboxStyle);

                        hackMatchIntent = new Intent(context, HomeActivity.class)
                                .putExtra(HomeActivity.Companion.getFRAGMENT_INDEX_TO_SLIDE_EXTRA(), HomeActivity.Companion.getCHAT_FRAGMENT_INDEX());
                        hackMatchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // A unique action keeps this intent from matching earlier ones
                        hackMatchIntent.setAction(Long.toString(System.currentTimeMillis()));
                        // Because of the unique action, this intent matches no earlier pending
                        // intent, so a new one is created even with flags 0.
                        final PendingIntent notificationIntent = PendingIntent.getActivity(context, 0, hackMatchIntent, 0);

                        ChatBackgroundService.finalizeNotification(notificationIntent, mBuilder, notificationManager, messageType);

                        return;
                    }
                }

                // Reaction path: nothing is cached or grouped, and the message text becomes the
                // content text directly.
                final Handler handler = new Handler(android.os.Looper.getMainLooper());
                SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(context) {
                    @Override
                    protected void runGuarded() throws Exception {
                        DieselistGcmListenerService.setLargeIconWithPhoto(context, photoUrl, mBuilder);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mBuilder.setContentText(message);
                                // Here any non-null group name is used, even an empty one, whereas
                                // the inbox branches also test isEmpty.
                                mBuilder.setContentTitle((groupName != null) ? groupName : nickName);

                                Intent homeActivity = new Intent(context, HomeActivity.class)
                                        .putExtra(HomeActivity.Companion.getFRAGMENT_INDEX_TO_SLIDE_EXTRA(), HomeActivity.Companion.getCHAT_FRAGMENT_INDEX())
                                        .putExtra("roomKey", roomKey)
                                        .putExtra("messageIdExtra", messageId)
                                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                                // A request code per room and message keeps each reaction's pending intent separate
                                final PendingIntent notificationIntent = PendingIntent.getActivity(context, (roomKey + messageId).hashCode(), homeActivity, PendingIntent.FLAG_UPDATE_CURRENT);

                                ChatBackgroundService.finalizeNotification(notificationIntent, mBuilder, notificationManager, messageType);
                            }
                        });
                    }
                });
            } catch (Values.CacheException e) {
                if (log.isErrorEnabled()) {
                    log.error("An error occurred when try to retrieve the list of notification messages with the id :'" + roomKey + "'", e);
                }
            }
        }
    }

    /**
     * Finishes any chat notification: it attaches the tap intent, stamps the current time, closes
     * the notification when it is tapped, sets high priority and posts it with the id chosen by
     * messageType.
     */
    private static void finalizeNotification(PendingIntent intent, NotificationCompat.Builder mBuilder, NotificationManager mNotificationManager, String messageType) {
        mBuilder.setContentIntent(intent)
                .setWhen(System.currentTimeMillis());

        mBuilder.setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setVibrate(new long[]{});
        }

        mBuilder.setPriority(Notification.PRIORITY_HIGH);

        Notification notification = mBuilder.build();
        // Set on the built Notification, this replaces whatever defaults the builder carried,
        // turning on default sound, lights and vibration.
        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;

        // Messages all use NOTIFICATION_CHAT_ID, so each new grouped notification replaces the one
        // already shown.
        int id = NOTIFICATION_CHAT_ID;

        // currentThreadTimeMillis counts milliseconds the calling thread has run, not wall-clock
        // time, and is cast to an int id.
        if (messageType.equals("reaction")) {
            // Each reaction gets its own notification id
            id = (int) SystemClock.currentThreadTimeMillis();
        }

        mNotificationManager.notify(id, notification);
    }

    /**
     * Sets the builder's content text and the inbox summary to title, and turns each cached
     * message into one line. gif, jpeg and png messages get an image-decorated line, other
     * messages plain text. notificationMessages must be non-null, since size is read without a
     * check.
     */
    @NonNull
    private static NotificationCompat.InboxStyle computeInboxMessagesStyle(Context context, NotificationCompat.Builder mBuilder, ArrayList<ChatNotificationMessage> notificationMessages, String title, boolean showAuthorAndRoom) {

        mBuilder.setContentText(title);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        // Up to 7 messages are all shown in list order, newest first.
        if (notificationMessages.size() <= 7) {
            for (int i = 0; i < notificationMessages.size(); i++) {
                final ChatNotificationMessage notificationMessage = notificationMessages.get(i);
                CharSequence formattedMessage;
                if ("image/gif".equals(notificationMessage.mimeType) || "image/jpeg".equals(notificationMessage.mimeType) || "image/png".equals(notificationMessage.mimeType)) {
                    formattedMessage = getSpannableFormattedMessage(context, showAuthorAndRoom, notificationMessage);
                } else {
                    formattedMessage = getFormattedMessage(showAuthorAndRoom, notificationMessage);
                }
                inboxStyle.addLine(formattedMessage);
            }
            inboxStyle.setSummaryText(title);
        } else {
            // The bound is inclusive, so e.g. 10 messages produce lines for indices 0 to 7, which
            // is eight lines, and the two oldest are left out.
            for (int i = 0; i <= 7; i++) {
                final ChatNotificationMessage notificationMessage = notificationMessages.get(i);
                CharSequence formattedMessage;
                if ("image/gif".equals(notificationMessage.mimeType) || "image/jpeg".equals(notificationMessage.mimeType) || "image/png".equals(notificationMessage.mimeType)) {
                    formattedMessage = getSpannableFormattedMessage(context, showAuthorAndRoom, notificationMessage);
                } else {
                    formattedMessage = getFormattedMessage(showAuthorAndRoom, notificationMessage);
                }
                inboxStyle.addLine(formattedMessage);
            }
            inboxStyle.setSummaryText(title);
        }
        return inboxStyle;
    }

    /**
     * With showAuthorAndRoom true, a group message reads "author @ group: text" and a direct one
     * "author: text". With it false, the group name is dropped, and a direct message shows only
     * its text, because the title already names the sender.
     */
    private static CharSequence getFormattedMessage(boolean showAuthorAndRoom, ChatNotificationMessage notificationMessage) {
        CharSequence pictoString;
        if (showAuthorAndRoom) {
            if (notificationMessage.groupName != null && !notificationMessage.groupName.isEmpty()) {
                pictoString = String.format("%s @ %s: %s", notificationMessage.author, notificationMessage.groupName, notificationMessage.message);
            } else {
                pictoString = String.format("%s: %s", notificationMessage.author, notificationMessage.message);
            }
        } else {
            if (notificationMessage.groupName != null && !notificationMessage.groupName.isEmpty()) {
                pictoString = String.format("%s: %s", notificationMessage.author, notificationMessage.message);
            } else {
                pictoString = notificationMessage.message;
            }
        }
        return pictoString;
    }

    /**
     * Uses the same layout as getFormattedMessage, but the message text is replaced by the
     * ChatFragment_sent_gif or ChatFragment_sent_photo string, chosen by mime type.
     */
    private static Spannable getSpannableFormattedMessage(Context context, boolean showAuthorAndRoom, ChatNotificationMessage notificationMessage) {
        String message = context.getString("image/gif".equals(notificationMessage.mimeType) ? R.string.ChatFragment_sent_gif : R.string.ChatFragment_sent_photo);
        CharSequence pictoString;
        if (showAuthorAndRoom) {
            if (notificationMessage.groupName != null && !notificationMessage.groupName.isEmpty()) {
                pictoString = String.format("%s @ %s: %s", notificationMessage.author, notificationMessage.groupName, message);
            } else {
                pictoString = String.format("%s: %s", notificationMessage.author, message);
            }
        } else {
            if (notificationMessage.groupName != null && !notificationMessage.groupName.isEmpty()) {
                pictoString = String.format("%s: %s", notificationMessage.author, message);
            } else {
                pictoString = message;
            }
        }

        // The suffix is appended and then covered by an ImageSpan, so the ic_read_gif drawable is
        // drawn over those characters. Example: if pictoString has 7 characters, the gif suffix "
        // gif" spans characters 7 to 11.
        final String emoji = "image/gif".equals(notificationMessage.mimeType) ? " gif" : " \uD83D\uDCF7";
        final Spannable spannable = new SpannableString(pictoString + emoji);
        final Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_read_gif);
        // Bounds must be set, because a drawable keeps empty bounds by default and an ImageSpan
        // would then draw nothing.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), pictoString.length(), pictoString.length() + emoji.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    // Returns the text to display for the last message of a room
    public static String getLastMessage(Context context, long status, boolean isAdmin, String lastMessage, String lastMessageType) {
        // Each known action type maps to a localized string, mostly followed by an emoji.
        // lastMessageType must be non-null, since equals is called on it.
        String result = "";

        if (lastMessageType.equals("action_diese")) {
            result = context.getString(R.string.ChatFragment_sent_diese) + " \uD83C\uDF89";
        } else if (lastMessageType.equals("action_confirm")) {
            result = context.getString(R.string.ChatFragment_sent_confirm) + " \u2705";
        } else if (lastMessageType.equals("action_open_folder")) {
            result = context.getString(R.string.ChatFragment_sent_open_folder) + " \uD83D\uDCC2";
        } else if (lastMessageType.equals("action_date")) {
            result = context.getString(R.string.ChatFragment_sent_date) + " \uD83E\uDD42";
        } else if (lastMessageType.equals("action_kiss")) {
            result = context.getString(R.string.ChatFragment_sent_kiss) + " \uD83D\uDC8B";
        } else if (lastMessageType.equals("action_crush")) {
            result = context.getString(R.string.ChatFragment_sent_crush) + " \uD83D\uDC98";
        } else if (lastMessageType.equals("action_folder_archived")) {
            result = context.getString(R.string.ChatFragment_sent_folder_archived) + " \uD83D\uDDD1\uFE0F";
        } else if (lastMessageType.equals("action_blue_balls")) {
            result = context.getString(R.string.ChatFragment_sent_blue_balls) + " \uD83D\uDE35";
        } else if (lastMessageType.equals("add_friend")) {
            // For add_friend, a status of 0 means the request is still pending; which side
            // sent it picks the wording. Any other value means the two are connected.
            if (status == 0) {
                if (isAdmin) {
                    result = context.getString(R.string.Addfriends_request_sent, "");
                } else {
                    result = context.getString(R.string.Addfriends_wish_add_you, "");
                }
            } else {
                result = context.getString(R.string.Addfriends_connected);
            }
        } else if (lastMessageType.equals("room_creation") || lastMessageType.equals("enter_group")) {
            if (isAdmin) {
                result = context.getString(R.string.ChatFragment_group_created);
            } else {
                result = context.getString(R.string.ChatFragment_has_been_added);
            }
        } else if (lastMessageType.equals("reaction")) {
            // For a reaction, the stored text fills the placeholder of the ChatFragment_reaction
            // string.
            result = context.getString(R.string.ChatFragment_reaction, lastMessage);
        } else if (lastMessageType.equals("facebook_profile")) {
            result = context.getString(R.string.ChatFragment_share_profile) + " \uD83D\uDC64";
        } else {
            // Any other type, plain text included, returns lastMessage unchanged, null included.
            result = lastMessage;
        }

        return result;
    }

}
