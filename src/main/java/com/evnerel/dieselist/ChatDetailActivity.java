package com.evnerel.dieselist;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.github.ppamorim.dragger.DraggerPosition;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.evnerel.dieselist.app.DieselistInterceptor;
import com.evnerel.dieselist.fcm.Sender;
import com.evnerel.dieselist.fragment.PinCodeFragment;
import com.evnerel.dieselist.messaging.SlyceMessagingFragment;
import com.evnerel.dieselist.messaging.listeners.LoadMoreMessagesListener;
import com.evnerel.dieselist.messaging.listeners.UserSendsMessageListener;
import com.evnerel.dieselist.messaging.message.ActionMessage;
import com.evnerel.dieselist.messaging.message.AddFriendMessage;
import com.evnerel.dieselist.messaging.message.GeneralTextMessage;
import com.evnerel.dieselist.messaging.message.MediaMessage;
import com.evnerel.dieselist.messaging.message.Message;
import com.evnerel.dieselist.messaging.message.MessageSource;
import com.evnerel.dieselist.messaging.message.ReadStatusMessage;
import com.evnerel.dieselist.messaging.message.SocialMessage;
import com.evnerel.dieselist.messaging.message.SpinnerMessage;
import com.evnerel.dieselist.messaging.message.TextMessage;
import com.evnerel.dieselist.services.ChatBackgroundService;
import com.evnerel.dieselist.services.PushService;
import com.evnerel.dieselist.viewmodel.ChatMediaMessage;
import com.evnerel.dieselist.viewmodel.ChatMessage;
import com.evnerel.dieselist.viewmodel.ChatShareProfileMessage;
import com.evnerel.dieselist.viewmodel.FacebookSearch;
import com.evnerel.dieselist.viewmodel.LikeMessage;
import com.evnerel.dieselist.viewmodel.RoomType;
import com.evnerel.dieselist.widget.DraggerView;
import com.evnerel.dieselist.wrappers.ChatDetailInformationWrappers;
import com.evnerel.dieselist.ws.DieselistServices;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.ActivityController;
import com.smartnsoft.droid4me.app.AppPublics;
import com.smartnsoft.droid4me.cache.Values;
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations;
import com.smartnsoft.recyclerview.SmartRecyclerAdapter;
import com.snapchat.kit.sdk.bitmoji.OnBitmojiSelectedListener;
import com.snapchat.kit.sdk.core.controller.LoginStateController;
import com.vdurmont.emoji.EmojiParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The activity also receives reaction broadcasts through getBroadcastListener, Bitmoji picks
 * through onBitmojiSelected, and Snap Kit login callbacks that switch the inherited pin code flag
 * off and on.
 */
@LifeCycle.BusinessObjectsRetrievalAsynchronousPolicyAnnotation
@ActivityAnnotations.FragmentAnnotation(fragmentTitleIdentifier = R.string.applicationName, layoutIdentifier = R.layout.chat_detail_activity)
public final class ChatDetailActivity extends AbstractDieselistActivity implements AppPublics.BroadcastListenerProvider, OnBitmojiSelectedListener, LoginStateController.OnLoginStateChangedListener,
    LoginStateController.OnLoginStartListener {

  /**
   * Public holder that pairs a mime type with the snapshot of a user node; both fields stay
   * mutable after construction.
   */
  public static final class ActionBusinessObject {

    public String mimeType;

    public DataSnapshot userDataSnapShot;

    public ActionBusinessObject(String mimeType, DataSnapshot userDataSnapShot) {
      this.mimeType = mimeType;
      this.userDataSnapShot = userDataSnapShot;
    }
  }

  /**
   * Immutable holder that wraps a single database snapshot.
   */
  public static final class LikeNotifyObject {

    public final DataSnapshot dataSnapshot;

    public LikeNotifyObject(DataSnapshot dataSnapshot) {
      this.dataSnapshot = dataSnapshot;
    }
  }

  /**
   * Sent to the message adapter's observers from onFulfillDisplayObjects each time another
   * member's unread_message value changes, together with that member's chat/users snapshot.
   */
  public static class ReadStatusBusinessObject {

    /**
     * Count read from members/<room>/members/<id>/unread_message, or 0 when that node does not
     * exist.
     */
    public long unreadMessage;

    public DataSnapshot userDataSnapShot;

    public ReadStatusBusinessObject(long unreadMessage, DataSnapshot userDataSnapShot) {
      this.unreadMessage = unreadMessage;
      this.userDataSnapShot = userDataSnapShot;
    }
  }

  /**
   * Required extra: every database path and the fragment's roomKey are built from this value in
   * onRetrieveDisplayObjects.
   */
  public final static String ROOM_KEY_EXTRA = "roomKey";

  /**
   * Optional extra: when present, the first history load reads every message from this key onward
   * instead of only the newest batch, and the screen then scrolls to the top.
   */
  public final static String MESSAGE_ID_EXTRA = "messageIdExtra";

  /**
   * Broadcast action that getBroadcastListener registers for; its intent carries the reaction list
   * under LIKE_MESSAGES_EXTRA.
   */
  public final static String REACTIONS_ACTION = "reactionAction";

  /**
   * Delay before is_writing is written back to false; it is measured from the last text edit,
   * because every new edit cancels the pending reset.
   */
  private final static int WRITE_DELAY_MILLIS = 5000;

  /**
   * Key of the serializable ArrayList of LikeMessage read in the broadcast receiver.
   */
  public final static String LIKE_MESSAGES_EXTRA = "likeMessagesExtra";

  public final static String SHOW_PIN_CODE_EXTRA = "showPinCodeExtra";

  /**
   * Page size for history loads; a page that returns fewer than 25 children marks the history as
   * fully loaded.
   */
  public static final int MESSAGE_BATCH_COUNT = 25;

  /**
   * Room status read from chat/members/<room>/status, 0 when absent; it is included in push
   * payloads and set again when an add-friend message is built.
   */
  private long status;

  private SlyceMessagingFragment slyceMessagingFragment;

  private ImageView avatar;

  /**
   * chat/rooms/<roomKey>, the node holding the room type, name, avatar and the last-message
   * summary written by updateRoom.
   */
  private DatabaseReference currentRoom;

  /**
   * chat/messages/<roomKey>; new messages are pushed here, so child keys grow in time order and
   * orderByKey returns them oldest first.
   */
  private DatabaseReference currentMessages;

  /**
   * chat/members/<roomKey>/members, with one child per member id holding unread_message,
   * is_writing and is_admin.
   */
  private DatabaseReference currentMembers;

  /**
   * This user's own node under currentMembers, where the typing flag is written.
   */
  private DatabaseReference currentDieserMember;

  /**
   * Latest snapshot of currentMembers, used for the member count shown in the group subtitle.
   */
  private DataSnapshot currentMembersDataSnapShot;

  private DatabaseReference currentUser;

  /**
   * chat/users node of the other member in a one-to-one room, set when memberValueEventListener
   * first runs; it stays null in group rooms.
   */
  private DatabaseReference userOnToOne;

  /**
   * Room type name read from the room node and compared with RoomType.GROUP and
   * RoomType.ONE_TO_ONE to choose the header wording and the push photo.
   */
  private String type;

  private String roomKey;

  private String dieserId;

  private String messageId;

  private boolean showPinCode;

  private String groupName;

  private String groupePhotoUrl;

  private String author;

  private String avatarCurrentDieser;

  /**
   * Stays true until the live message listener reports its first child; while true, a loaded page
   * keeps all its rows and gets the read status row appended.
   */
  private boolean firstTime = true;

  private DraggerView draggerView;

  private MediaPlayer mediaPlayerAddMessage;

  private MediaPlayer mediaPlayerReceiveMessage;

  private MediaPlayer mediaPlayerReadMessage;

  private Toolbar toolbar;

  /**
   * Last snapshot of the room node received by memberValueEventListener.
   */
  private DataSnapshot dataSnapshotOfRoom;

  private ReadStatusMessage readStatusMessage;

  /**
   * Number of children in the most recently loaded page; together with keys it picks the key where
   * the live message listener starts.
   */
  private int index = 0;

  private boolean spinnerExists;

  /**
   * Listener on new messages, created once after the first history page arrives.
   */
  private ChildEventListener currentRoomChildListener;

  /**
   * Message keys in the order the pages delivered them; the first page's keys are ascending, so
   * its last key is the newest message loaded.
   */
  private ArrayList<String> keys = new ArrayList<>();

  /**
   * Set by onDestroy when the live listener is removed and cleared by updateRoom; while it is set
   * the live listener does not add incoming messages.
   */
  private boolean wasStopped = false;

  /**
   * Long-lived value listeners, keyed by the reference they are attached to, so onDestroy can
   * detach each one.
   */
  private HashMap<DatabaseReference, ValueEventListener> referenceValueEventListenerHashMap = new HashMap<>();

  /**
   * Long-lived child listeners keyed by their query, detached in onDestroy.
   */
  private HashMap<Query, ChildEventListener> queryChildEventListenerHashMap = new HashMap<>();

  private TabLayout tabLayout;

  private BottomSheetBehavior bottomSheetBehavior;

  private ViewPager viewPager;

  private BottomSheetDialog bottomSheetDialog;

  private AlertDialog alertDialog;

  /**
   * Listener on the other member's user node in one-to-one rooms; onPause removes it and
   * onSynchronizeDisplayObjects re-adds it.
   */
  private ValueEventListener usersListener;

  /**
   * Room header listener created in onRetrieveDisplayObjects but attached only in
   * onSynchronizeDisplayObjects, so the header fills in on every resume.
   */
  private ValueEventListener memberValueEventListener;

  /**
   * Group member count listener; it is attached at most once, because it is created only while
   * this field is null.
   */
  private ValueEventListener groupMembersCountListener;

  /**
   * False between onPause and the next onSynchronizeDisplayObjects, so a late database reply does
   * not clear the unread counter while the screen is hidden.
   */
  private boolean activityVisible = true;

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only request code 1 with the "shareProfileAction" action counts as a profile share; any
    // other result is ignored.
    if (requestCode == 1 && data != null && "shareProfileAction".equals(data.getAction())) {
      final FacebookSearch.ProfileFacebook profile = (FacebookSearch.ProfileFacebook) data.getSerializableExtra("shareProfileExtra");
      // The shared profile becomes a message with empty text and the "facebook_profile" mime type,
      // which computeNewMessage later maps to a SocialMessage carrying the id and name.
      final ChatShareProfileMessage shareProfileMessage = new ChatShareProfileMessage("", Long.valueOf(dieserId), new Date().getTime(),
          "facebook_profile", profile.id, profile.name);
      // push() creates a new time-ordered key, so the share message sorts after existing messages
      // and reaches the live listener like any other send.
      final DatabaseReference databaseReference = currentMessages.push();
      databaseReference.updateChildren(shareProfileMessage.toMap());
      updateRoom(shareProfileMessage, databaseReference.getKey());
    }
  }

  @Override public AppPublics.BroadcastListener getBroadcastListener() {
    // Listens only for REACTIONS_ACTION; each broadcast rebuilds the reaction bottom sheet from
    // scratch, so the previous tabs and pages are replaced.
    return new AppPublics.BroadcastListener() {

      @Override public IntentFilter getIntentFilter() {
        final IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(REACTIONS_ACTION);
        return mIntentFilter;
      }

      @Override public void onReceive(final Intent intent) {
        if (REACTIONS_ACTION.equals(intent.getAction())) {
          final ArrayList<LikeMessage> likeMessages = (ArrayList<LikeMessage>) intent.getSerializableExtra(LIKE_MESSAGES_EXTRA);
          final ArrayList<ArrayList<DataSnapshot>> likeAllList = new ArrayList<>();
          final ArrayList<DataSnapshot> allMessages = new ArrayList();
          final ArrayList<DataSnapshot> badList = new ArrayList();
          final ArrayList<DataSnapshot> likeList = new ArrayList();
          final ArrayList<DataSnapshot> veryBadList = new ArrayList();
          final ArrayList<DataSnapshot> goodList = new ArrayList();
          final ArrayList<DataSnapshot> normalList = new ArrayList();
          final ArrayList<DataSnapshot> veryGoodList = new ArrayList();
          // One-element array so the anonymous listeners can increment a shared count of the user
          // lookups that have completed.
          final int[] index = { 0 };
          // One single-value lookup per reaction fetches the reacting user's chat/users node; the
          // replies may arrive in any order, so allMessages follows reply order, not list order.
          for (final LikeMessage likeMessage : likeMessages) {
            FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("users")
                .child(String.valueOf(likeMessage.userId)).addListenerForSingleValueEvent(new ValueEventListener() {
                  @Override public void onDataChange(DataSnapshot dataSnapshot) {
                    index[0]++;
                    switch (likeMessage.likeType) {
                      case BAD:
                        badList.add(dataSnapshot);
                        break;
                      case LIKE:
                        likeList.add(dataSnapshot);
                        break;
                      case VERY_BAD:
                        veryBadList.add(dataSnapshot);
                        break;
                      case GOOD:
                        goodList.add(dataSnapshot);
                        break;
                      case NORMAL:
                        normalList.add(dataSnapshot);
                        break;
                      case VERY_GOOD:
                        veryGoodList.add(dataSnapshot);
                        break;
                    }
                    allMessages.add(dataSnapshot);
                    // Only the callback that brings the count up to the list size builds the
                    // pages; with an empty list no lookup starts and the sheet never opens, and a
                    // lookup that ends in onCancelled never increments the count.
                    if (index[0] == likeMessages.size()) {
                      // Pages follow a fixed order (bad, like, very bad, good, normal, very good)
                      // and skip empty groups; the tabs below must be added in the same order so
                      // that tab i matches page i.
                      if (badList.size() > 0) {
                        likeAllList.add(badList);
                      }
                      if (likeList.size() > 0) {
                        likeAllList.add(likeList);
                      }
                      if (veryBadList.size() > 0) {
                        likeAllList.add(veryBadList);
                      }
                      if (goodList.size() > 0) {
                        likeAllList.add(goodList);
                      }
                      if (normalList.size() > 0) {
                        likeAllList.add(normalList);
                      }
                      if (veryGoodList.size() > 0) {
                        likeAllList.add(veryGoodList);
                      }
                      // The "all" page goes first. For example two LIKE and one GOOD reaction give
                      // pages [all of 3, like of 2, good of 1].
                      likeAllList.add(0, allMessages);
                      // Each page is inflated on demand with a list of MemberDieserWrapper rows
                      // built from the users in likeAllList at that position.
                      viewPager.setAdapter(new PagerAdapter() {
                        @Override public Object instantiateItem(@NonNull ViewGroup container, int position) {
                          final View view = getLayoutInflater().inflate(R.layout.reaction_content_view, null);
                          final RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
                          final SmartRecyclerAdapter recyclerViewAdapter = new SmartRecyclerAdapter(ChatDetailActivity.this, getLayoutInflater());
                          recyclerView.setHasFixedSize(true);
                          recyclerView.setLayoutManager(new LinearLayoutManager(ChatDetailActivity.this));
                          recyclerView.setItemAnimator(new DefaultItemAnimator());
                          recyclerView.setAdapter(recyclerViewAdapter);
                          final ArrayList wrappers = new ArrayList<>();
                          for (DataSnapshot user : likeAllList.get(position)) {
                            wrappers.add(new ChatDetailInformationWrappers.MemberDieserWrapper(user));
                          }
                          recyclerViewAdapter.setWrappers(wrappers);
                          recyclerViewAdapter.notifyDataSetChanged();
                          // The inflated view is both added to the container and returned, so
                          // isViewFromObject can match a page by identity and destroyItem can
                          // remove it.
                          container.addView(view, 0);
                          return view;
                        }

                        @Override public int getCount() {
                          return likeAllList.size();
                        }

                        @Override public void destroyItem(ViewGroup container, int position, Object object) {
                          container.removeView((View) object);
                        }

                        @Override public boolean isViewFromObject(View view, Object object) {
                          return view == object;
                        }
                      });
                      // setupWithViewPager creates plain tabs from the adapter; they are removed
                      // at once and replaced by custom tabs that show an icon and a count.
                      tabLayout.setupWithViewPager(viewPager);
                      tabLayout.removeAllTabs();
                      if (badList.size() > 0) {
                        // Each group tab shows its icon and the number of users in that group, and
                        // the icon's bottom margin is set to zero in the custom tab layout.
                        final TabLayout.Tab tab = tabLayout.newTab().setCustomView(R.layout.chat_reaction_tab_item).setIcon(R.drawable.ic_smiley_selected_2)
                            .setText(String.valueOf(badList.size()));
                        tabLayout.addTab(tab);
                        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) tab.getCustomView().findViewById(android.R.id.icon)
                            .getLayoutParams();
                        marginLayoutParams.bottomMargin = 0;
                      }
                      if (likeList.size() > 0) {
                        final TabLayout.Tab tab = tabLayout.newTab().setCustomView(R.layout.chat_reaction_tab_item).setIcon(R.drawable.ic_smiley_like)
                            .setText(String.valueOf(likeList.size()));
                        tabLayout.addTab(tab);
                        TextView textView = tab.getCustomView().findViewById(android.R.id.text1);
                        textView.setTextColor((tabLayout.getTabTextColors()));
                        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) tab.getCustomView().findViewById(android.R.id.icon)
                            .getLayoutParams();
                        marginLayoutParams.bottomMargin = 0;
                      }
                      if (veryBadList.size() > 0) {
                        final TabLayout.Tab tab = tabLayout.newTab().setCustomView(R.layout.chat_reaction_tab_item).setIcon(R.drawable.ic_smiley_selected_1)
                            .setText(String.valueOf(veryBadList.size()));
                        tabLayout.addTab(tab);
                        TextView textView = tab.getCustomView().findViewById(android.R.id.text1);
                        textView.setTextColor((tabLayout.getTabTextColors()));
                        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) tab.getCustomView().findViewById(android.R.id.icon)
                            .getLayoutParams();
                        marginLayoutParams.bottomMargin = 0;
                      }
                      if (goodList.size() > 0) {
                        final TabLayout.Tab tab = tabLayout.newTab().setCustomView(R.layout.chat_reaction_tab_item).setIcon(R.drawable.ic_smiley_laugh)
                            .setText(String.valueOf(goodList.size()));
                        tabLayout.addTab(tab);
                        TextView textView = tab.getCustomView().findViewById(android.R.id.text1);
                        textView.setTextColor((tabLayout.getTabTextColors()));
                        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) tab.getCustomView().findViewById(android.R.id.icon)
                            .getLayoutParams();
                        marginLayoutParams.bottomMargin = 0;
                      }
                      if (normalList.size() > 0) {
                        final TabLayout.Tab tab = tabLayout.newTab().setCustomView(R.layout.chat_reaction_tab_item).setIcon(R.drawable.ic_smiley_sad)
                            .setText(String.valueOf(normalList.size()));
                        tabLayout.addTab(tab);
                        TextView textView = tab.getCustomView().findViewById(android.R.id.text1);
                        textView.setTextColor((tabLayout.getTabTextColors()));
                        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) tab.getCustomView().findViewById(android.R.id.icon)
                            .getLayoutParams();
                        marginLayoutParams.bottomMargin = 0;
                      }
                      if (veryGoodList.size() > 0) {
                        final TabLayout.Tab tab = tabLayout.newTab().setCustomView(R.layout.chat_reaction_tab_item).setIcon(R.drawable.ic_smiley_selected_5)
                            .setText(String.valueOf(veryGoodList.size()));
                        tabLayout.addTab(tab);
                        TextView textView = tab.getCustomView().findViewById(android.R.id.text1);
                        textView.setTextColor((tabLayout.getTabTextColors()));
                        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) tab.getCustomView().findViewById(android.R.id.icon)
                            .getLayoutParams();
                        marginLayoutParams.bottomMargin = 0;
                      }
                      // The summary tab uses a formatted string with the total number of reactions
                      // and is inserted at position 0, to match the "all" page.
                      final TabLayout.Tab tab = tabLayout.newTab().setCustomView(R.layout.chat_reaction_tab_item)
                          .setText(getString(R.string.ChatDetailActivity_all_reactions, allMessages.size()));
                      tabLayout.addTab(tab, 0);
                      TextView textView = tab.getCustomView().findViewById(android.R.id.text1);
                      textView.setTextColor((tabLayout.getTabTextColors()));
                      ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) tab.getCustomView().findViewById(android.R.id.icon)
                          .getLayoutParams();
                      marginLayoutParams.bottomMargin = 0;
                      // The dialog shows only after every lookup has returned; its dismiss
                      // listener clears the tabs again.
                      bottomSheetDialog.show();
                    }
                  }

                  @Override public void onCancelled(DatabaseError databaseError) {
                    if (log.isErrorEnabled()) {
                      log.error("Error while try to connect to the users", databaseError.toException());
                    }
                  }
                });
          }
        }
      }
    };
  }

  private void computeReactionTab(ArrayList<DataSnapshot> reactionType, int icon, TabLayout.Tab tab) {
    tab.setText(String.valueOf(reactionType.size()));
    tab.setIcon(icon);
  }

  /**
   * Logs a "message" analytics event of type bitmoji, then sends the sticker's local image as an
   * image/png media message, using the drawable's intrinsic size as the width and height strings.
   */
  @Override public void onBitmojiSelected(String localImageUrl, Drawable bitmojiDrawable) {
    Answers.getInstance().logCustom(new CustomEvent("message").putCustomAttribute("Type", "bitmoji"));
    onUserSendMediaMessage(localImageUrl, "image/png", String.valueOf(bitmojiDrawable.getIntrinsicWidth()),
        String.valueOf(bitmojiDrawable.getIntrinsicHeight()));
  }

  /**
   * Makes sure Firebase is initialised before this activity touches the database.
   */
  @Override public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
    super.onCreate(savedInstanceState, persistentState);
    DieselistApplication.initializedFirebaseIfNeccessary(this);
  }

  /**
   * Turns off the inherited pin code flag while the Snap Kit login flow runs; both login outcomes
   * turn it back on after a 1000 ms delay.
   */
  @Override public void onLoginStart() {
    isRequirePinCodeEnable = false;
  }

  @Override public void onLoginSucceeded() {
    new Handler().postDelayed(new Runnable() {
      @Override public void run() {
        isRequirePinCodeEnable = true;
      }
    }, 1000);
    // After a successful login the messaging fragment loads the external id.
    SlyceMessagingFragment.loadExternalId(this);
  }

  @Override public void onLoginFailed() {
    new Handler().postDelayed(new Runnable() {
      @Override public void run() {
        isRequirePinCodeEnable = true;
      }
    }, 1000);
    // A failed login also shows the Snap connection error.
    AndroidAttributes.showSnapChatErrorConnection(this, new Handler());
  }

  @Override public void onLogout() {}

  /**
   * Drops the cached notification messages and chat keys for this room; a cache failure is only
   * logged and does not stop the screen from opening.
   */
  @Override public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException {
    try {
      DieselistServices.getInstance().removeNotificationMessagesFromCache(roomKey);
      DieselistServices.getInstance().removeChatKeysFromCache(roomKey);
    } catch (Values.CacheException e) {
      if (log.isErrorEnabled()) {
        log.error("An error occurred when try to remove the list of notification messages with the id :'" + roomKey + "'", e);
      }
    }
  }

  @Override public void onFulfillDisplayObjects() {
    // The reaction sheet and its tabs and pager are created here, and the broadcast receiver
    // depends on these fields being set.
    bottomSheetDialog = new BottomSheetDialog(this);
    final View view = getLayoutInflater().inflate(R.layout.chat_reaction_view, null);
    bottomSheetDialog.setContentView(view);
    tabLayout = view.findViewById(R.id.tablayout);
    viewPager = view.findViewById(R.id.viewpager);
    // Dismissing the sheet clears its tabs so the next broadcast starts with an empty tab row.
    bottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface dialog) {
        tabLayout.removeAllTabs();
      }
    });
    // One-shot read of the room status for push payloads; a missing value becomes 0, and the cast
    // to long relies on Firebase returning whole numbers as Long.
    FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("members").child(roomKey)
        .addListenerForSingleValueEvent(new ValueEventListener() {
          @Override public void onDataChange(DataSnapshot dataSnapshot) {
            status = dataSnapshot.child("status").getValue() != null ?
                (long) dataSnapshot.child("status").getValue() :
                0;
          }

          @Override public void onCancelled(DatabaseError databaseError) {

          }
        });
    // Clears the chat notification, since the user is now looking at the conversation.
    final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancel(ChatBackgroundService.NOTIFICATION_CHAT_ID);
    slyceMessagingFragment.setPictureButtonVisible(true);
    // The fragment needs the room key and the members path to show per-member state.
    slyceMessagingFragment.roomKey = this.roomKey;
    slyceMessagingFragment.currentMembers = FirebaseDatabase.getInstance().getReference().getRoot().child("chat")
        .child("members").child(roomKey).child("members");
    slyceMessagingFragment.setStyle(R.style.ChatStyle);

    slyceMessagingFragment.setOnSendMessageListener(new UserSendsMessageListener() {

      // Text is trimmed before it is sent as text/plain, so surrounding spaces are never stored.
      @Override public void onUserSendsTextMessage(String text) {
        final String trimmedText = text.trim();
        if (log.isDebugEnabled()) {
          log.debug("currentUser send " + trimmedText);
        }
        onUserSendTextMessage(trimmedText, "text/plain");
      }

      // Media picked in the fragment arrives as a URI plus width and height strings and is sent
      // through the same path as Bitmoji stickers.
      @Override public void onUserSendsMediaMessage(Uri uri, String width, String height, String mimeType) {
        if (log.isDebugEnabled()) {
          log.debug("currentUser send  " + uri + "with mimeType : '" + mimeType + "' with width '" + width + " and height '" + height + "'");
        }
        Answers.getInstance().logCustom(new CustomEvent("message").putCustomAttribute("Type", "photo"));
        onUserSendMediaMessage(uri.toString(), mimeType, width, height);
      }
    });
    // Holds the oldest key of the page last loaded; the array lets the paging listener update it
    // across calls.
    final String[] lastKey = { null };
    firstTime = true;
    // Each call loads one page of older history and prepends it above the rows already shown.
    slyceMessagingFragment.setLoadMoreMessagesListener(new LoadMoreMessagesListener() {
      @Override public void loadMoreMessages() {
        final ArrayList<Message> messages = new ArrayList<>();
        // Resets the page counter; the loop below uses it to spot the first (oldest) child and to
        // count the page.
        index = 0;
        if (log.isDebugEnabled()) {
          log.debug("Last key with value '" + (lastKey[0] != null ? lastKey[0] + "'" : "null'"));
        }
        // A loading spinner at position 0 is removed first so the new page can be prepended above
        // the real messages.
        spinnerExists = slyceMessagingFragment.isMoreMessagesExist() && slyceMessagingFragment.getMessages().size() > 0 && slyceMessagingFragment
            .getMessages().get(0) instanceof SpinnerMessage;
        if (spinnerExists) {
          slyceMessagingFragment.getMessages().remove(0);
        }
        // Chooses the query: with messageId, every message from that key onward; with lastKey, the
        // 25 messages ending at and including lastKey; otherwise the newest 25. For keys k1..k60
        // the first load gives k36..k60 and sets lastKey to k36, and the next load gives k12..k36.
        final Query query = messageId != null ? currentMessages.orderByKey().startAt(messageId) :
            lastKey[0] != null ? currentMessages.orderByKey().endAt(lastKey[0]).limitToLast(MESSAGE_BATCH_COUNT) :
                currentMessages.orderByKey().limitToLast(MESSAGE_BATCH_COUNT);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
          @Override public void onDataChange(DataSnapshot dataSnapshot) {
            // Children arrive oldest first, so the first one becomes the anchor for the next older
            // page.
            for (final DataSnapshot next : dataSnapshot.getChildren()) {
              if (index == 0) {
                lastKey[0] = next.getKey();
              }
              final Message messageObject = computeNewMessage(next);
              messages.add(messageObject);
              keys.add(next.getKey());
              index++;
            }
            // A full page means older messages may exist: 25 children leave paging on, 24 turn it
            // off. The count is taken before the overlapping row is dropped.
            boolean moreMessagesExist = !(messages.size() < MESSAGE_BATCH_COUNT);
            if (log.isDebugEnabled()) {
              log.debug("message size '" + messages.size() + "'");
            }
            if (slyceMessagingFragment != null) {
              slyceMessagingFragment.setMoreMessagesExist(moreMessagesExist);
            }
            // After the first page, endAt includes the previous anchor, which is the newest row of
            // this page and is already shown, so the last element is removed; in the k12..k36
            // example k36 is dropped.
            if (!firstTime) {
              messages.remove(messages.size() - 1);
            }
            // The live listener is attached only once, after the first page, starting at the
            // newest key loaded.
            if (currentRoomChildListener == null) {
              setCurrentRoomChildListener(keys, index);
            }
            // The read status row goes only at the bottom of the first page, below the newest
            // message.
            if (firstTime) {
              readStatusMessage = new ReadStatusMessage(currentMembers);
              readStatusMessage.setUserId("Status message");
              readStatusMessage.setSource(MessageSource.GENERAL);
              messages.add(readStatusMessage);
            }
            if (log.isDebugEnabled()) {
              log.debug("Return " + messages.size() + "' new message");
            }
            // Number of rows added by this page, passed on so the fragment can keep the scroll
            // position relative to them.
            final int previousMessagesCount = messages.size();
            if (slyceMessagingFragment != null) {
              // Inserting at 0 from the last element back keeps the page in ascending order above
              // the existing rows.
              for (int i = messages.size() - 1; i >= 0; i--) {
                final Message message = messages.get(i);
                slyceMessagingFragment.getMessages().add(0, message);
              }
              // While more history exists a spinner sits at the top and triggers the next load.
              if (slyceMessagingFragment.isMoreMessagesExist()) {
                slyceMessagingFragment.getMessages().add(0, new SpinnerMessage());
              }
              slyceMessagingFragment.replaceMessages(slyceMessagingFragment.getMessages(), previousMessagesCount);
              slyceMessagingFragment.getLoader().setVisibility(View.GONE);
              // When opened on a given message: after 100 ms messageId is cleared so later pages
              // use lastKey, the list scrolls to the top, and 10 ms later one more page loads if
              // this one had at most 25 rows.
              if (!TextUtils.isEmpty(messageId)) {
                getHandler().postDelayed(new Runnable() {
                  @Override public void run() {
                    messageId = null;
                    slyceMessagingFragment.getRecyclerView().getLayoutManager().scrollToPosition(0);
                    getHandler().postDelayed(new Runnable() {
                      @Override public void run() {
                        if (messages.size() <= MESSAGE_BATCH_COUNT) {
                          slyceMessagingFragment.loadMoreMessages();
                        }
                      }
                    }, 10);
                  }
                }, 100);
              }
            }
          }

          // A failed load is logged and passed to the framework's exception handler; the page is
          // not retried.
          @Override public void onCancelled(DatabaseError databaseError) {
            if (log.isErrorEnabled()) {
              log.error("Error while try to connect to firebase", databaseError.toException());
            }
            ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException());
          }
        });
      }
    });
    // Starts with paging enabled, so the fragment asks for the first page.
    slyceMessagingFragment.setMoreMessagesExist(true);
    // Writes false to this user's is_writing flag when it runs.
    final Runnable noWritingRunnable = new Runnable() {
      @Override public void run() {
        currentDieserMember.child("is_writing").setValue(false);
      }
    };
    // Typing indicator: every edit cancels the pending reset, insertions set is_writing to true,
    // and the reset is scheduled again after each edit.
    slyceMessagingFragment.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence text, int start, int before, int count) {
        getHandler().removeCallbacks(noWritingRunnable);
      }

      // count greater than before means characters were inserted; a shorter replacement writes
      // false at once.
      @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
        if (count > before) {
          currentDieserMember.child("is_writing").setValue(true);
        } else if (count < before && !text.equals("")) {
          currentDieserMember.child("is_writing").setValue(false);
        }
      }

      // Only the timer from the last edit survives. For example, edits at 0 s and 3 s clear the
      // flag at 8 s.
      @Override public void afterTextChanged(Editable text) {
        getHandler().postDelayed(noWritingRunnable, WRITE_DELAY_MILLIS);
      }
    });
    // Opening the room resets this user's unread counter to 0.
    currentMembers.child(String.valueOf(LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(this)))).
        addListenerForSingleValueEvent(new ValueEventListener() {
          @Override public void onDataChange(final DataSnapshot dataSnapshot) {
            dataSnapshot.getRef().child("unread_message").setValue(0);
          }

          @Override public void onCancelled(final DatabaseError databaseError) {
            if (log.isErrorEnabled()) {
              log.error("Error while try to connect to firebase", databaseError.toException());
            }
            ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException());
          }
        });
    final Handler handler = new Handler();
    final DatabaseReference roomStatusReference = FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("members").child(roomKey);
    // Live room status: the raw value goes to the adapter's observers, and a present status at or
    // below 0 disables the input 100 ms later. For example, 0 disables the chat and 2 enables it.
    referenceValueEventListenerHashMap.put(roomStatusReference, roomStatusReference
        .addValueEventListener(new ValueEventListener() {
          @Override public void onDataChange(DataSnapshot dataSnapshot) {
            if (slyceMessagingFragment != null) {
              slyceMessagingFragment.getAdapter().observable.notifyObservers(dataSnapshot.child("status").getValue());
              if (dataSnapshot.child("status").getValue() != null) {
                final boolean status = (long) dataSnapshot.child("status").getValue() <= 0;
                handler.postDelayed(new Runnable() {
                  @Override public void run() {
                    if (slyceMessagingFragment != null) {
                      slyceMessagingFragment.setChatEnabled(!status);
                    }
                  }
                }, 100);
              }
            }
          }

          @Override public void onCancelled(DatabaseError databaseError) {
            if (log.isErrorEnabled()) {
              log.error("An error occurred with firebase", databaseError.toException());
            }
            ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException());
          }
        }));
    // Watches this user's room list; removal of this room's key shows a non-cancelable dialog
    // whose only button finishes the activity.
    final Query roomsQuery = currentUser.child("rooms").orderByChild("timestamp");
    queryChildEventListenerHashMap.put(roomsQuery, roomsQuery.addChildEventListener(new ChildEventListener() {
      @Override public void onChildAdded(DataSnapshot snapshot, String previousChild) {

      }

      @Override public void onChildChanged(DataSnapshot snapshot, String previousChild) {

      }

      @Override public void onChildRemoved(final DataSnapshot snapshot) {
        if (isAlive() && snapshot.getKey().equals(roomKey)) {
          final AlertDialog.Builder builder = new AlertDialog.Builder(ChatDetailActivity.this);
          builder.setCancelable(false).setMessage(R.string.ChatDetailInformation_deleted_conversation_message)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                  finish();
                }
              });
          alertDialog = builder.create();
          // Showing the dialog can throw BadTokenException once the window is gone; the exception
          // is logged and the dialog is skipped.
          try {
            alertDialog.show();
          } catch (WindowManager.BadTokenException e) {
            if (log.isErrorEnabled()) {
              log.error("An error occurred when removed a contact", e);
            }
          }
        }
      }

      @Override public void onChildMoved(DataSnapshot snapshot, String previousChild) {

      }

      @Override public void onCancelled(DatabaseError databaseError) {
        if (log.isErrorEnabled()) {
          log.error("Error while try to connect to the roomsOfCurrentUser", databaseError.toException());
        }
        ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException());
      }
    }));
    // Attaches a live listener to each member's unread_message node and records it in the map so
    // onDestroy can remove it.
    currentMembers.addListenerForSingleValueEvent(new ValueEventListener() {
      @Override public void onDataChange(final DataSnapshot dataSnapshot) {
        final Iterable<DataSnapshot> members = dataSnapshot.getChildren();
        while (members.iterator().hasNext()) {
          final ValueEventListener unreadValueEventListener = new ValueEventListener() {
            @Override public void onDataChange(final DataSnapshot dataSnapshot) {
              // The member id is the parent key of the unread_message node, and this user's own
              // node and any "status" child are skipped.
              final String key = dataSnapshot.getRef().getParent().getKey();
              if (!key.equals(String.valueOf(LogInActivity.getCurrentDieserId(android.preference.PreferenceManager.getDefaultSharedPreferences(ChatDetailActivity.this)))) && !key
                  .equals("status")) {
                // A missing counter counts as 0 unread.
                long unreadMessage = dataSnapshot.exists() ? (long) dataSnapshot.getValue() : 0;
                FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("users")
                    .child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                  @Override public void onDataChange(final DataSnapshot friendDataSnapshot) {
                    if (slyceMessagingFragment != null) {
                      slyceMessagingFragment.getAdapter().observable.notifyObservers(new ReadStatusBusinessObject(unreadMessage, friendDataSnapshot));
                      // The one-pixel scroll makes the list lay out again after the read status
                      // update; if the row before the last is fully visible, the list then jumps
                      // to the end.
                      slyceMessagingFragment.getRecyclerView().scrollBy(0, 1);
                      if (isLastItemDisplaying(slyceMessagingFragment.getRecyclerView())) {
                        slyceMessagingFragment.getRecyclerView().scrollToPosition(slyceMessagingFragment.getAdapter().getItemCount() - 1);
                      }
                    }
                  }

                  @Override public void onCancelled(DatabaseError databaseError) {
                    if (log.isErrorEnabled()) {
                      log.error("An error occurred with firebase", databaseError.toException());
                    }
                    ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException());
                  }
                });
              }
            }

            @Override public void onCancelled(DatabaseError databaseError) {
              if (log.isErrorEnabled()) {
                log.error("An error occurred with firebase", databaseError.toException());
              }
              ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException());
            }
          };
          final DatabaseReference databaseReference = members.iterator().next().child("unread_message")
              .getRef();
          databaseReference.addValueEventListener(unreadValueEventListener);
          referenceValueEventListenerHashMap.put(databaseReference, unreadValueEventListener);
        }
      }

      @Override public void onCancelled(DatabaseError databaseError) {
        if (log.isErrorEnabled()) {
          log.error("An error occurred with firebase", databaseError.toException());
        }
        ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException());
      }
    });
  }

  /**
   * True when the last completely visible row is the one just before the last item. For example,
   * with 10 items, position 8 fully visible returns true, and an empty adapter returns false.
   */
  private boolean isLastItemDisplaying(RecyclerView recyclerView) {
    if (recyclerView.getAdapter().getItemCount() != 0) {
      int lastVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
      if (lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 2)
        return true;
    }
    return false;
  }

  @Override public void onSynchronizeDisplayObjects() {
    activityVisible = true;
    // The unread counter is reset only if the node exists and the screen is still visible when the
    // reply arrives.
    currentMembers.child(String.valueOf(LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(this)))).
        addListenerForSingleValueEvent(new ValueEventListener() {
          @Override public void onDataChange(final DataSnapshot dataSnapshot) {
            if (dataSnapshot.exists() && activityVisible) {
              dataSnapshot.child("unread_message").getRef().setValue(0);
            }
          }

          @Override public void onCancelled(final DatabaseError databaseError) {
            if (log.isErrorEnabled()) {
              log.error("An error occurred with firebase", databaseError.toException());
            }
            ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException());
          }
        });
    // Re-attaches the live message listener only after onDestroy has removed it, starting at
    // keys[index - 1], or at the whole list when nothing was counted.
    if (currentRoomChildListener != null && wasStopped) {
      if (index > 0) {
        currentMessages.orderByKey().startAt(keys.get(index - 1)).addChildEventListener(currentRoomChildListener);
      } else {
        currentMessages.orderByKey().addChildEventListener(currentRoomChildListener);
      }
    }
    // Listeners that onPause removed are attached again; memberValueEventListener is attached only
    // here.
    if (memberValueEventListener != null) {
      currentRoom.addValueEventListener(memberValueEventListener);
    }
    if (usersListener != null) {
      userOnToOne.addValueEventListener(usersListener);
    }
    // Restores full volume on the three sound players that onPause muted.
    mediaPlayerAddMessage.setVolume(1.0f, 1.0f);
    mediaPlayerReadMessage.setVolume(1.0f, 1.0f);
    mediaPlayerReceiveMessage.setVolume(1.0f, 1.0f);
    // Records this room as the last one open; onPause clears it.
    LogInActivity.rememberLastRoomKey(getPreferences(), roomKey);
  }

  /**
   * Clears the last room key, detaches the header listeners, mutes the players and marks the
   * screen hidden; super.onPause runs in finally, so it runs even if a step throws.
   */
  @Override protected void onPause() {
    try {
      LogInActivity.rememberLastRoomKey(getPreferences(), null);
      if (memberValueEventListener != null) {
        currentRoom.removeEventListener(memberValueEventListener);
      }
      if (usersListener != null) {
        userOnToOne.removeEventListener(usersListener);
      }
      mediaPlayerAddMessage.setVolume(0.0f, 0.0f);
      mediaPlayerReadMessage.setVolume(0.0f, 0.0f);
      mediaPlayerReceiveMessage.setVolume(0.0f, 0.0f);
      activityVisible = false;
    } finally {
      super.onPause();
    }
  }

  /**
   * Detaches every listener this screen owns; wasStopped is set together with the removal so that
   * a later re-attach ignores additions until the next send.
   */
  @Override protected void onDestroy() {
    try {
      if (currentRoomChildListener != null) {
        currentMessages.removeEventListener(currentRoomChildListener);
        wasStopped = true;
      }
      // Removes every value listener and child listener recorded in the two maps.
      for (Map.Entry<DatabaseReference, ValueEventListener> entry : referenceValueEventListenerHashMap.entrySet()) {
        entry.getKey().removeEventListener(entry.getValue());
      }
      for (Map.Entry<Query, ChildEventListener> entry : queryChildEventListenerHashMap.entrySet()) {
        entry.getKey().removeEventListener(entry.getValue());
      }
      if (groupMembersCountListener != null) {
        currentMembers.removeEventListener(groupMembersCountListener);
      }
      // Frees Glide's memory cache, then drops the fragment; callbacks check it for null before
      // using it.
      Glide.get(getApplicationContext()).clearMemory();
      slyceMessagingFragment = null;
    } finally {
      super.onDestroy();
    }
  }

  @Override public void onRetrieveDisplayObjects() {
    setContentView(R.layout.chat_detail_activity);
    draggerView = findViewById(R.id.draggerView);
    // The dragger layout is optional; when present it closes to the right with the given friction
    // and tension, and sliding by hand is disabled.
    if (draggerView != null) {
      draggerView.setDraggerPosition(DraggerPosition.RIGHT);
      draggerView.setRunAnimationOnFinishInflate(true);
      draggerView.setFriction(15);
      draggerView.setTension(80);
      draggerView.setSlideEnabled(false);
    }
    // Three sound players for sent, received and read events; onPause and
    // onSynchronizeDisplayObjects mute and unmute them.
    mediaPlayerAddMessage = MediaPlayer.create(this, R.raw.chat_add_message);
    mediaPlayerReceiveMessage = MediaPlayer.create(this, R.raw.chat_receive_message);
    mediaPlayerReadMessage = MediaPlayer.create(this, R.raw.read_song);
    // Reads the room key, the optional target message id and the pin code flag from the launching
    // intent.
    this.roomKey = getIntent().getStringExtra(ChatDetailActivity.ROOM_KEY_EXTRA);
    this.messageId = getIntent().getStringExtra(ChatDetailActivity.MESSAGE_ID_EXTRA);
    this.showPinCode = getIntent().getBooleanExtra(ChatDetailActivity.SHOW_PIN_CODE_EXTRA, false);

    // Shows the pin code screen when the user has not entered the pin yet; onBackPressed then
    // sends the user to the home screen instead.
    if (!PinCodeFragment.hasEnteredPin(getPreferences())) {
      DieselistInterceptor.showPinCode(this, this);
    }
    this.toolbar = (Toolbar) findViewById(R.id.toolbar);
    this.toolbar.setLayoutTransition(new LayoutTransition());
    this.toolbar.setContentInsetStartWithNavigation(0);
    this.toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
    this.toolbar.setSubtitleTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
    // The menu's info item opens the room information screen for the same room key.
    this.toolbar.inflateMenu(R.menu.chat_detail_menu);
    this.avatar = toolbar.findViewById(R.id.avatar);

    this.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
      @Override public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.info) {
          startActivity(new Intent(ChatDetailActivity.this, ChatDetailInformationActivity.class).putExtra(ROOM_KEY_EXTRA, roomKey));
        }
        return true;
      }
    });
    // The back arrow is tinted white, and pressing it goes through onBackPressed so open panels
    // close first.
    final Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
    drawable.setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
    this.toolbar.setNavigationIcon(drawable);
    this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        onBackPressed();
      }
    });
    // The messaging fragment replaces the container's content, and the current user id becomes its
    // default sender.
    slyceMessagingFragment = (SlyceMessagingFragment) SlyceMessagingFragment.instantiate(this, SlyceMessagingFragment.class.getName());
    getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, slyceMessagingFragment).commit();
    // The current user id from preferences; other methods parse it with Long.valueOf, so it must
    // be numeric.
    dieserId = String.valueOf(LogInActivity.getCurrentDieserId(this.getPreferences()));
    slyceMessagingFragment.setDefaultUserId(dieserId);
    // All room paths are built from roomKey and dieserId here, before any listener uses them.
    this.currentMessages = FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("messages")
        .child(roomKey);
    this.currentRoom = FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("rooms")
        .child(this.roomKey);

    this.currentMembers = FirebaseDatabase.getInstance().getReference().getRoot().child("chat")
        .child("members").child(roomKey).child("members");
    this.currentUser = FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("users")
        .child(dieserId);
    this.currentDieserMember = FirebaseDatabase.getInstance().getReference().getRoot().child("chat")
        .child("members").child(roomKey).child("members").child(dieserId);
    // Marks the user online, and keepSynced keeps these paths cached locally and in sync while the
    // screen is open.
    currentUser.child("is_online").setValue(true);
    currentUser.keepSynced(true);
    currentRoom.keepSynced(true);
    currentMessages.keepSynced(true);
    currentMembers.keepSynced(true);
    currentDieserMember.keepSynced(true);
    // Keeps the user's avatar and nickname current; they become the fragment's default avatar and
    // name and are sent as author and photo in push payloads.
    referenceValueEventListenerHashMap.put(this.currentUser, this.currentUser.addValueEventListener(new ValueEventListener() {
      @Override public void onDataChange(DataSnapshot dataSnapshot) {
        avatarCurrentDieser = (String) dataSnapshot.child("avatar").getValue();
        if (log.isDebugEnabled()) {
          log.debug("===> slyceMessagingFragment - 647");
        }
        if (slyceMessagingFragment != null) {
          slyceMessagingFragment.setDefaultAvatarUrl(avatarCurrentDieser);
          author = (String) dataSnapshot.child("nickname").getValue();
          slyceMessagingFragment.setDefaultDisplayName(author);
        }
      }

      @Override public void onCancelled(DatabaseError databaseError) {
        if (log.isErrorEnabled()) {
          log.error("An error occurred with firebase", databaseError.toException());
        }
        ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException());
      }
    }));

    // Caches the members snapshot for the group subtitle's member count.
    referenceValueEventListenerHashMap.put(this.currentMembers, this.currentMembers.addValueEventListener(new ValueEventListener() {
      @Override public void onDataChange(final DataSnapshot dataSnapshot) {
        currentMembersDataSnapShot = dataSnapshot;
      }

      @Override public void onCancelled(final DatabaseError databaseError) {
        if (log.isErrorEnabled()) {
          log.error("An error occurred with firebase", databaseError.toException());
        }
        ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException());
      }
    }));

    // Fills the toolbar from the room node; group rooms and one-to-one rooms take separate
    // branches.
    this.memberValueEventListener = new ValueEventListener() {
      @Override public void onDataChange(DataSnapshot dataSnapshot) {
        dataSnapshotOfRoom = dataSnapshot;
        type = (String) dataSnapshotOfRoom.child("type").getValue();
        // Group rooms show the room avatar, the room name and a live member count.
        if (RoomType.GROUP.name().equals(type)) {
          groupePhotoUrl = (String) dataSnapshotOfRoom.child("avatar").getValue();
          final int avatarSize = avatar.getResources().getDimensionPixelSize(R.dimen.avatarTinySize);
          // Glide's result is cast to a bitmap drawable, scaled to exactly avatarTinySize and set
          // as the toolbar logo.
          SimpleTarget<GlideDrawable> target = new SimpleTarget<GlideDrawable>() {
            @Override public void onResourceReady(GlideDrawable resource, GlideAnimation glideAnimation) {
              Bitmap bitmap = ((GlideBitmapDrawable) resource).getBitmap();
              bitmap = Bitmap.createScaledBitmap(bitmap, avatarSize, avatarSize, false);
              BitmapDrawable newIcon = new BitmapDrawable(getResources(), bitmap);
              toolbar.setLogo(newIcon);
            }
          };
          if (ChatDetailActivity.this != null && !isDestroyed()) {
            final DrawableTypeRequest<String> stringRequest = Glide.with(ChatDetailActivity.this).load(groupePhotoUrl);
            // The avatar_timestamp value is used as the Glide cache signature, so a new timestamp
            // reloads the image even when the URL is unchanged.
            if (groupePhotoUrl != null) {
              stringRequest.signature(new StringSignature(String
                  .valueOf(dataSnapshot.child("avatar_timestamp").getValue())));
            }
            // Loads at the tiny avatar size with no animation and a placeholder, cropped to a
            // circle.
            stringRequest
                .override(avatarSize, avatarSize)
                .dontAnimate()
                .placeholder(R.drawable.empty_place_holder)
                .bitmapTransform(new CropCircleTransformation(ChatDetailActivity.this))
                .into(target);
          }
          groupName = (String) dataSnapshotOfRoom.child("name").getValue();
          toolbar.setTitle(groupName);
          // The count listener is added once, even though this listener runs on every room change
          // and every resume.
          if (groupMembersCountListener == null) groupMembersCountListener = currentMembers.addValueEventListener(new ValueEventListener() {
            @Override public void onDataChange(final DataSnapshot dataSnapshot) {
              toolbar.setSubtitle(getString(R.string.ChatDetail_number_of_dieser, dataSnapshot.getChildrenCount()));
            }

            @Override public void onCancelled(final DatabaseError databaseError) {
              if (log.isErrorEnabled()) {
                log.error("Error while try to connect to firebase", databaseError.toException());
              }
              ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException());
            }
          });
        } else {
          // One-to-one rooms read the members once and stop at the first member that is not the
          // current user.
          currentMembers.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot dataSnapshot) {
              if (slyceMessagingFragment == null) {
                return;
              }
              currentMembersDataSnapShot = dataSnapshot;
              final Iterable<DataSnapshot> children = dataSnapshot.getChildren();
              while (children.iterator().hasNext()) {
                final DataSnapshot member = children.iterator().next();
                final String key = member.getKey();
                if (!key.equals(String.valueOf(LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(ChatDetailActivity.this))))) {
                  // That member's id is passed to the fragment for Bitmoji, and their user node
                  // becomes userOnToOne with a live usersListener.
                  slyceMessagingFragment.setFriendsMoji(key);
                  userOnToOne = FirebaseDatabase.getInstance().getReference().getRoot().child("chat")
                      .child("users").child(key);
                  usersListener = new ValueEventListener() {
                    @Override public void onDataChange(DataSnapshot dataSnapshot) {
                      if (ChatDetailActivity.this != null && !isDestroyed()) {
                        final int avatarSize = avatar.getResources().getDimensionPixelSize(R.dimen.avatarTinySize);
                        String currentAvatar = (String) dataSnapshot.child("avatar").getValue();
                        SimpleTarget<GlideDrawable> target = new SimpleTarget<GlideDrawable>() {
                          @Override public void onResourceReady(GlideDrawable resource, GlideAnimation glideAnimation) {
                            Bitmap bitmap = ((GlideBitmapDrawable) resource).getBitmap();
                            bitmap = Bitmap.createScaledBitmap(bitmap, avatarSize, avatarSize, false);
                            BitmapDrawable newIcon = new BitmapDrawable(getResources(), bitmap);
                            toolbar.setLogo(newIcon);
                            if (log.isDebugEnabled()) {
                              log.debug("===> Toolbar logo - 756");
                            }
                          }
                        };
                        // The image and the header texts are updated only while the activity is
                        // not destroyed.
                        if (ChatDetailActivity.this != null && (ChatDetailActivity.this == null || !ChatDetailActivity.this.isDestroyed())) {
                          final DrawableTypeRequest<String> stringRequest = Glide.with(ChatDetailActivity.this).load(currentAvatar);
                          if (currentAvatar != null) {
                            stringRequest
                                .signature(new StringSignature(String.valueOf(dataSnapshot.child("avatar_timestamp").getValue())));
                          }
                          stringRequest
                              .override(avatarSize, avatarSize)
                              .dontAnimate()
                              .placeholder(R.drawable.empty_place_holder)
                              .bitmapTransform(new CropCircleTransformation(ChatDetailActivity.this))
                              .into(target);
                          // An empty nickname shows the "user does not exist" title and disables
                          // sending.
                          final String name = (String) dataSnapshot.child("nickname").getValue();
                          if (!TextUtils.isEmpty(name)) {
                            toolbar.setTitle(name);
                          } else {
                            toolbar.setTitle(R.string.Chat_user_does_not_exist);
                            slyceMessagingFragment.setChatEnabled(false);
                          }
                          // The subtitle shows "online" when is_online is true, else the last
                          // visit as relative time from a positive timestamp, else nothing.
                          final DataSnapshot userOnlineDataSnapShot = dataSnapshot.child("is_online");
                          if (userOnlineDataSnapShot != null && userOnlineDataSnapShot.getValue() != null) {
                            if ((boolean) userOnlineDataSnapShot.getValue()) {
                              toolbar.setSubtitle(R.string.Chat_is_online);
                            } else {
                              long onlineTimestamp = dataSnapshot.child("timestamp").getValue() != null ? (long) dataSnapshot.child("timestamp").getValue() : 0;
                              if (onlineTimestamp > 0) {
                                toolbar.setSubtitle(getString(R.string.Chat_last_visit) + DateUtils.getRelativeTimeSpanString(ChatDetailActivity.this, onlineTimestamp, true));
                              } else {
                                toolbar.setSubtitle(null);
                              }
                            }
                          } else {
                            long onlineTimestamp = dataSnapshot.child("timestamp").getValue() != null ? (long) dataSnapshot.child("timestamp").getValue() : 0;
                            if (onlineTimestamp > 0) {
                              toolbar.setSubtitle(getString(R.string.Chat_last_visit) + DateUtils.getRelativeTimeSpanString(ChatDetailActivity.this, onlineTimestamp, true));
                            } else {
                              toolbar.setSubtitle(null);
                            }
                          }
                        }
                      }
                    }

                    @Override public void onCancelled(DatabaseError databaseError) {
                      if (log.isErrorEnabled()) {
                        log.error("Error while try to connect to firebase", databaseError.toException());
                      }
                      ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException());
                    }
                  };
                  userOnToOne.addValueEventListener(usersListener);
                  break;
                }
              }
            }

            @Override public void onCancelled(DatabaseError databaseError) {
              if (log.isErrorEnabled()) {
                log.error("Error while try to connect to firebase", databaseError.toException());
              }
              ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException());
            }
          });
        }
      }

      @Override public void onCancelled(DatabaseError databaseError) {
        if (log.isErrorEnabled()) {
          log.error("Error while try to connect to firebase", databaseError.toException());
        }
        ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException());
      }
    };

    // Updates the toolbar subtitle whenever another member's node changes, such as the is_writing
    // flag.
    queryChildEventListenerHashMap.put(currentMembers, currentMembers.addChildEventListener(new ChildEventListener() {
      @Override public void onChildAdded(DataSnapshot dataSnapshot, String s) {

      }

      @Override public void onChildChanged(DataSnapshot dataSnapshot, String s) {
        // Changes to this user's own node and to a "status" child are ignored.
        if (!dataSnapshot.getKey().equals(String.valueOf(LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(ChatDetailActivity.this)))) && !dataSnapshot
            .getKey().equals("status")) {
          FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("users")
              .child(dataSnapshot.getKey())
              .addListenerForSingleValueEvent(new ValueEventListener() {
                @Override public void onDataChange(DataSnapshot dataSnapshot2) {
                  // One-to-one rooms show, in order of priority, writing, online, last visit, and
                  // otherwise the "user does not exist" title.
                  if (RoomType.ONE_TO_ONE.name().equals(type)) {
                    if (dataSnapshot.child("is_writing").getValue() != null && (boolean) dataSnapshot
                        .child("is_writing").getValue()) {
                      toolbar.setSubtitle(getString(R.string.Chat_is_writing));
                    } else if (dataSnapshot2.child("is_online").getValue() != null && (boolean) dataSnapshot2
                        .child("is_online").getValue()) {
                      toolbar.setSubtitle(R.string.Chat_is_online);
                    } else if (dataSnapshot2.child("timestamp").getValue() != null) {
                      toolbar.setSubtitle(getString(R.string.Chat_last_visit) + DateUtils.getRelativeTimeSpanString(ChatDetailActivity.this,
                          (long) dataSnapshot2.child("timestamp").getValue(), true));
                    } else {
                      toolbar.setTitle(R.string.Chat_user_does_not_exist);
                    }
                  } else {
                    // Group rooms show "<nickname> is writing", or the member count from the
                    // cached members snapshot.
                    if (dataSnapshot.child("is_writing").getValue() != null && (boolean) dataSnapshot
                        .child("is_writing").getValue()) {
                      toolbar.setSubtitle(getString(R.string.Chat_user_is_writing, (String) dataSnapshot2.child("nickname").getValue()));
                    } else {
                      toolbar.setSubtitle(getString(R.string.ChatDetail_number_of_dieser, currentMembersDataSnapShot.getChildrenCount()));
                    }
                  }
                }

                @Override public void onCancelled(DatabaseError databaseError) {
                  if (log.isErrorEnabled()) {
                    log.error("Error while try to connect to firebase", databaseError.toException());
                  }
                  ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException());
                }
              });
        }
      }

      @Override public void onChildRemoved(DataSnapshot dataSnapshot) {

      }

      @Override public void onChildMoved(DataSnapshot dataSnapshot, String s) {

      }

      @Override public void onCancelled(DatabaseError databaseError) {
        if (log.isErrorEnabled()) {
          log.error("Error while try to connect to firebase", databaseError.toException());
        }
        ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException());
      }
    }));
  }

  /**
   * Opens the home screen in a new task instead of finishing, so back cannot get past the pin code
   * screen.
   */
  private void onHomePressed() {
    startActivity(new Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_HOME)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
  }

  /**
   * Back goes, in order of priority: home screen while the pin code fragment is shown, closing the
   * GIF panel, closing the Bitmoji panel, and only then closing the activity through the dragger
   * or finish.
   */
  @Override public void onBackPressed() {
    if (getSupportFragmentManager().findFragmentByTag("PIN_CODE") != null) {
      onHomePressed();
    } else if (slyceMessagingFragment.isGifEnable()) {
      slyceMessagingFragment.closeGifView();
      slyceMessagingFragment.setGifEnable(false);
    } else if (slyceMessagingFragment.isBitmojiStickerVisible) {
      slyceMessagingFragment.closeBitmojiView();
    } else {
      if (draggerView != null) {
        draggerView.closeActivity();
      } else {
        finish();
      }
    }
  }

  /**
   * Closes an open GIF panel, then stores a media message whose text is the image URL along with
   * its mime type and size strings, under a new pushed key.
   */
  private void onUserSendMediaMessage(String localImageUrl, String mimeType, String width, String height) {
    if (slyceMessagingFragment.isGifEnable()) {
      slyceMessagingFragment.closeGifView();
      slyceMessagingFragment.setGifEnable(false);
    }
    final ChatMessage newMessage = new ChatMediaMessage(localImageUrl, Long.valueOf(dieserId), new Date().getTime(), mimeType, width, height);
    final DatabaseReference pushedMessageReference = currentMessages.push();
    pushedMessageReference.updateChildren(newMessage.toMap());
    updateRoom(newMessage, pushedMessageReference.getKey());
  }

  /**
   * Stores a text message under a new pushed key, logs an analytics event, then updates the room
   * with the new key.
   */
  private void onUserSendTextMessage(String message, String mimeType) {
    final ChatMessage newMessage = new ChatMessage(message, Long.valueOf(dieserId), new Date().getTime(), mimeType);
    final DatabaseReference pushedMessageReference = currentMessages.push();
    pushedMessageReference.updateChildren(newMessage.toMap());
    Answers.getInstance().logCustom(new CustomEvent("message").putCustomAttribute("Type", "text"));
    updateRoom(newMessage, pushedMessageReference.getKey());
  }

  /**
   * Runs after every send: bumps the unread counters, moves the room to the top of each member's
   * list, rewrites the room summary and sends the push.
   */
  private void updateRoom(final ChatMessage newMessage, String pushedMessageKey) {
    // Clearing wasStopped lets the live listener show additions again, including this message.
    wasStopped = false;
    // A sent message always ends this user's typing state.
    currentDieserMember.child("is_writing").setValue(false);
    // Room summary fields that are written once every member's user node has been read.
    Map<String, Object> newUserData = new HashMap<>();
    newUserData.put("last_message", newMessage.message);
    newUserData.put("last_user", newMessage.user);
    newUserData.put("timestamp", newMessage.timestamp);
    newUserData.put("mime_type", newMessage.mimeType);
    newUserData.put("message_id", pushedMessageKey);
    final DatabaseReference mUserRef = FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("users");
    final DatabaseReference group = currentMembers;
    group.keepSynced(true);
    final List<String> registrationIds = new ArrayList<>();
    // One read of the members drives the rest of the method.
    currentMembers.addListenerForSingleValueEvent(new ValueEventListener() {
      @Override public void onDataChange(DataSnapshot dataSnapshot) {
        final Iterable<DataSnapshot> groupChildren = dataSnapshot.getChildren();
        final int index[] = { 0 };
        while (groupChildren.iterator().hasNext()) {
          final DataSnapshot next = groupChildren.iterator().next();
          final String key = next.getKey();
          // Every other member's unread count goes up by one, with a missing count starting at 1.
          // For example, 3 becomes 4.
          if (!key.equals(String.valueOf(LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(ChatDetailActivity.this)))) && !key
              .equals("status")) {
            long unreadMessage = next.child("unread_message").getValue() != null ?
                (long) next.child("unread_message").getValue() + 1 :
                1;
            next.getRef().child("unread_message").setValue(unreadMessage);
          }
          // Every member's room entry, the sender's included, gets the negated message time, so an
          // ascending order by timestamp lists the newest room first. For example, -1000 sorts
          // before -900.
          mUserRef.child(key).child("rooms").child(currentRoom.getKey()).child("timestamp").setValue(-newMessage.timestamp);
          // Each member's user node is read to collect its push token; the replies share a
          // counter.
          mUserRef.child(key)
              .addListenerForSingleValueEvent(new ValueEventListener() {
                @Override public void onDataChange(DataSnapshot dataSnapshot1) {
                  // Members without a token still count, so the push goes out after the last reply
                  // even when some tokens are missing.
                  index[0]++;
                  if (dataSnapshot1.child("fcm_token").getValue() != null) {
                    registrationIds.add((String) dataSnapshot1.child("fcm_token").getValue());
                  }
                  // The last reply writes the room summary and sends one push to all collected
                  // tokens with the message, room and sender details.
                  if (index[0] == dataSnapshot.getChildrenCount()) {
                    currentRoom.updateChildren(newUserData);
                    final Sender sender = new Sender("YOUR_FCM_SERVER_KEY");
                    sender.send(new com.evnerel.dieselist.fcm.Message.MessageBuilder()
                            .addRegistrationToken(registrationIds)
                            .addData("timestamp", newMessage.timestamp)
                            .addData("user", newMessage.user)
                            .addData("message", newMessage.message)
                            .addData("mime_type", newMessage.mimeType)
                            .addData("room_key", roomKey)
                            .addData("author", author)
                            .addData("photo_url", (RoomType.GROUP.name().equals(type) ? groupePhotoUrl : avatarCurrentDieser))
                            .addData("group_name", groupName)
                            .addData("status", status)
                            .addData("is_admin", false)
                            .timeToLive(2419200L)
                            .build(), new retrofit2.Callback() {
                          // A successful response is only logged.
                          @Override public void onResponse(Call call, Response response) {
                            if (response.isSuccessful()) {
                              if (log.isDebugEnabled()) {
                                log.info("The push message has been sent properly");
                              }
                            }
                          }

                          // On failure the same payload is scheduled as a PushService job that
                          // runs now and retries linearly; the tag is the message time, and an
                          // existing job with that tag is not replaced.
                          @Override public void onFailure(Call call, Throwable t) {
                            if (log.isErrorEnabled()) {
                              log.error("An error occurred while try to send a push message", t);
                            }
                            final FirebaseJobDispatcher firebaseJobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(getApplicationContext()));
                            final Bundle bundle = new Bundle();
                            bundle.putStringArrayList("tokens", (ArrayList<String>) registrationIds);
                            bundle.putLong("timestamp", newMessage.timestamp);
                            bundle.putLong("user", newMessage.user);
                            bundle.putString("message", newMessage.message);
                            bundle.putString("mime_type", newMessage.mimeType);
                            bundle.putString("room_key", roomKey);
                            bundle.putString("author", author);
                            bundle.putString("photo_url", (RoomType.GROUP.name().equals(type) ? groupePhotoUrl : avatarCurrentDieser));
                            bundle.putString("group_name", groupName);
                            bundle.putLong("status", status);
                            bundle.putBoolean("is_admin", false);
                            final Job myJob = firebaseJobDispatcher.newJobBuilder()
                                .setService(PushService.class)
                                .setTag(String.valueOf(newMessage.timestamp))
                                .setReplaceCurrent(false)
                                .setExtras(bundle)
                                .setTrigger(Trigger.NOW)
                                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                                .build();
                            firebaseJobDispatcher.mustSchedule(myJob);
                          }
                        });
                  }
                }

                @Override public void onCancelled(DatabaseError databaseError) {
                  ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException());
                }
              });
        }
      }

      @Override public void onCancelled(DatabaseError databaseError) {
        if (log.isErrorEnabled()) {
          log.error("An error occurred with firebase", databaseError.toException());
        }
        ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException());
      }
    });
  }

  /**
   * Creates the live message listener and attaches it from the newest loaded key, or from the
   * start when no page was counted.
   */
  private void setCurrentRoomChildListener(final ArrayList<String> keys, int index) {
    currentRoomChildListener = new ChildEventListener() {
      @Override public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
        // The first callback is for the start key itself, whose previous child name is null, so
        // that already shown message is skipped. A new key k61 after start k60 arrives with k60 as
        // its previous name and is appended.
        if (slyceMessagingFragment != null && previousChildName != null && !wasStopped) {
          final Message newMessage = computeNewMessage(dataSnapshot);
          slyceMessagingFragment.addNewMessage(newMessage);
          newMessage.getSource();
        }
        // Any added child ends the first-page phase, so later pages drop their overlapping row.
        firstTime = false;
      }

      // Edits to loaded messages, such as likes, reach the adapter's observers as the changed
      // snapshot.
      @Override public void onChildChanged(DataSnapshot dataSnapshot, String s) {
        if (slyceMessagingFragment != null) {
          slyceMessagingFragment.getAdapter().observable.notifyObservers(dataSnapshot);
        }
      }

      @Override public void onChildRemoved(DataSnapshot dataSnapshot) {

      }

      @Override public void onChildMoved(DataSnapshot dataSnapshot, String s) {

      }

      @Override public void onCancelled(DatabaseError databaseError) {
        if (log.isErrorEnabled()) {
          log.error("Error while try to connect to firebase", databaseError.toException());
        }
        ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException());
      }
    };
    if (index > 0) {
      currentMessages.orderByKey().startAt(keys.get(index - 1)).addChildEventListener(currentRoomChildListener);
    } else {
      currentMessages.orderByKey().addChildEventListener(currentRoomChildListener);
    }
    // A second listener on the whole message list also forwards every changed message to the
    // adapter's observers while the activity is not destroyed.
    currentMessages.addChildEventListener(new ChildEventListener() {
      @Override public void onChildAdded(DataSnapshot dataSnapshot, String s) {

      }

      @Override public void onChildChanged(DataSnapshot dataSnapshot, String s) {
        if (!isDestroyed()) {
          slyceMessagingFragment.getAdapter().observable.notifyObservers(dataSnapshot);
        }
      }

      @Override public void onChildRemoved(DataSnapshot dataSnapshot) {

      }

      @Override public void onChildMoved(DataSnapshot dataSnapshot, String s) {

      }

      @Override public void onCancelled(DatabaseError databaseError) {
        if (log.isErrorEnabled()) {
          log.error("An error occurred with firebase", databaseError.toException());
        }
        ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException());
      }
    });
  }

  /**
   * Builds a fragment message from a stored message snapshot: its type comes from mime_type and
   * general_action, and sender names and avatars are filled in later by database callbacks.
   */
  @NonNull private Message computeNewMessage(final DataSnapshot dataSnapshot) {
    final Message newMessage;
    // Both values are lowercased, and a missing value becomes an empty string, so the comparisons
    // below never see null.
    String mimeType = dataSnapshot.child("mime_type").getValue() != null ?
        ((String) dataSnapshot.child("mime_type").getValue()).toLowerCase() :
        "";
    String general_action = dataSnapshot.child("general_action").getValue() != null ?
        ((String) dataSnapshot.child("general_action").getValue()).toLowerCase() :
        "";
    // GIF, JPEG and PNG messages become media rows that use the message text as the image URL; the
    // width and height strings are parsed only when both are present.
    if (mimeType != null && (mimeType.equals("image/gif") || mimeType.equals("image/jpeg") || mimeType
        .equals("image/png"))) {
      newMessage = new MediaMessage();
      MediaMessage mediaMessage = (MediaMessage) newMessage;
      mediaMessage.setUrl((String) dataSnapshot.child("message").getValue());
      if (dataSnapshot.child("width").getValue() != null && dataSnapshot.child("height").getValue() != null) {
        mediaMessage.setWidth(Integer.valueOf((String) dataSnapshot.child("width").getValue()));
        mediaMessage.setHeight(Integer.valueOf((String) dataSnapshot.child("height").getValue()));
      }
    } else if (mimeType != null && mimeType.startsWith("action")) {
      // Mime types starting with "action" become action rows, with resource_id clamped at 0 and
      // missing folder or action keys stored as empty strings.
      newMessage = new ActionMessage();
      Object resourceIdValue = dataSnapshot.child("resource_id").getValue();
      long resourceId = resourceIdValue != null ? ((long) resourceIdValue <= 0 ? 0 : (long) resourceIdValue) : 0;
      ((ActionMessage) newMessage).setResourceId(resourceId);
      resourceIdValue = dataSnapshot.child("folder_key").getValue();
      ((ActionMessage) newMessage).folderKey = resourceIdValue != null ? (String) resourceIdValue : "";
      resourceIdValue = dataSnapshot.child("action_key").getValue();
      ((ActionMessage) newMessage).actionKey = resourceIdValue != null ? (String) resourceIdValue : "";
    } else if (mimeType != null && mimeType.startsWith("facebook_profile")) {
      // A shared profile becomes a social row carrying the stored social_id and name.
      newMessage = new SocialMessage();
      final String facebookId = (String) dataSnapshot.child("social_id").getValue();
      final String facebookName = (String) dataSnapshot.child("name").getValue();
      ((SocialMessage) newMessage).setSocialId(facebookId);
      ((SocialMessage) newMessage).setSocialName(facebookName);
    } else if (mimeType != null && (mimeType.equals("add_friend") || mimeType
        .equals("connected_friend"))) {
      // Friend request and connection events get the dedicated add-friend row.
      newMessage = new AddFriendMessage();
    } else {
      // Everything else is plain text, unless it has a general action or is a group entry, group
      // exit or room creation event, which become general rows whose text is set later.
      if (general_action.isEmpty() && (mimeType == null || (!mimeType.equals("enter_group") && !mimeType
          .equals("leave_group") && !mimeType.equals("room_creation")))) {
        newMessage = new TextMessage();
        ((TextMessage) newMessage).setText((String) dataSnapshot.child("message").getValue());
      } else {
        newMessage = new GeneralTextMessage();
      }
    }
    newMessage.setMimeType(mimeType);
    Object dateValue = dataSnapshot.child("timestamp").getValue();
    // A missing or non-positive timestamp is stored as 0.
    newMessage.setDate(dateValue != null ? ((long) dateValue <= 0 ? 0 : (long) dateValue) : 0);
    // The sender id must be present, because it is unboxed in the comparison below.
    final Long user = (Long) dataSnapshot.child("user").getValue();
    final String finalMimeType = mimeType;
    final String finalGeneral_action = general_action;
    newMessage.setMessageId(dataSnapshot.getKey());
    // Messages from other users, and every general event, are marked as external, and the sender's
    // avatar, nickname and initials are fetched.
    if (!(newMessage instanceof AddFriendMessage) && (Long.valueOf(dieserId).longValue() != user.longValue() || newMessage instanceof GeneralTextMessage)) {
      FirebaseDatabase.getInstance().getReference().getRoot().child("chat").
          child("users").child(String.valueOf(user)).
          addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot dataSnapshot1) {
              newMessage.setAvatarUrl((String) dataSnapshot1.child("avatar").getValue());
              final String finalNickname = (String) dataSnapshot1.child("nickname").getValue();
              // Initials come from the nickname with emojis removed. For example, a nickname of an
              // emoji followed by "Max" gives "M", and a nickname left empty gives an empty
              // string.
              final String authorName = finalNickname != null ? EmojiParser.removeAllEmojis(finalNickname) : null;
              newMessage.setDisplayName(finalNickname);
              newMessage.setInitials(String.valueOf(authorName != null && !authorName.isEmpty() ? authorName.charAt(0) : ""));
              // Room creation text names the creator unless the creator is the current user; entry
              // and exit events pick between "you" and "<nickname>" wording the same way.
              if ((finalGeneral_action.isEmpty() && (finalMimeType == null || (!finalMimeType.equals("enter_group") && !finalMimeType
                  .equals("leave_group"))))) {
                if (finalMimeType != null && finalMimeType.equals("room_creation")) {
                  ((GeneralTextMessage) newMessage).setText(Long.valueOf(dieserId).longValue() != user.longValue() ?
                      getString(R.string.ChatFragment_group_created_by_friends, finalNickname) :
                      getString(R.string.ChatFragment_group_created));
                }
              } else {
                // Either the general action or the mime type can mark an entry; any other general
                // event is shown as a group exit.
                if ("enter_group".equals(finalGeneral_action) || finalMimeType.equals("enter_group")) {
                  ((GeneralTextMessage) newMessage).setText(Long.valueOf(dieserId).longValue() != user.longValue() ?
                      getString(R.string.Slyce_messaging_dieser_join_group, finalNickname) :
                      getString(R.string.Slyce_messaging_you_join_group));
                } else {
                  ((GeneralTextMessage) newMessage).setText(Long.valueOf(dieserId).longValue() != user.longValue() ?
                      getString(R.string.Slyce_messaging_dieser_leave_group, finalNickname) :
                      getString(R.string.Slyce_messaging_you_leave_group));
                }
              }
              // Observers get the message key so the adapter can redraw the row now that the names
              // are filled in.
              if (slyceMessagingFragment != null) {
                slyceMessagingFragment.getAdapter().observable.notifyObservers(dataSnapshot.getKey());
              }
            }

            @Override public void onCancelled(DatabaseError databaseError) {
              if (log.isErrorEnabled()) {
                log.error("Error while try to connect to firebase", databaseError.toException());
              }
              ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException());
            }
          });
      // The user id and source are set right away, before the profile reply arrives.
      newMessage.setUserId(String.valueOf(user));
      newMessage.setSource(MessageSource.EXTERNAL_USER);
    } else if (newMessage instanceof AddFriendMessage) {
      // Add-friend rows are attributed to the current user and shown as general rows, and the
      // display name is loaded afterwards.
      newMessage.setAvatarUrl(avatarCurrentDieser);
      newMessage.setUserId(dieserId);
      newMessage.setSource(MessageSource.GENERAL);
      FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("users")
          .child(String.valueOf(LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(ChatDetailActivity.this))))
          .addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot userSnapshot) {
              String nickname = (String) userSnapshot.child("nickname").getValue();
              newMessage.setDisplayName(nickname);
              if (slyceMessagingFragment != null) {
                slyceMessagingFragment.getAdapter().observable.notifyObservers(dataSnapshot.getKey());
              }
            }

            @Override public void onCancelled(DatabaseError databaseError) {

            }
          });
      // Reads the room status for the row and enables the input only when the status is not 0.
      FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("members")
          .child(roomKey).addListenerForSingleValueEvent(new ValueEventListener() {
        @Override public void onDataChange(DataSnapshot snapshot) {
          if (!ChatDetailActivity.this.isDestroyed()) {
            status = snapshot.child("status").getValue() != null ?
                (long) snapshot.child("status").getValue() :
                0;
            ((AddFriendMessage) newMessage).setStatus(status);
            slyceMessagingFragment.setChatEnabled(status != 0);
            // Finds the first member who is neither the current user nor "status", stores that
            // member's admin flag, and keeps the friend's avatar, name, id and push token updated
            // through a live listener.
            snapshot.child("members").getRef().addListenerForSingleValueEvent(new ValueEventListener() {
              @Override public void onDataChange(DataSnapshot snapshot) {
                final Iterable<DataSnapshot> children = snapshot.getChildren();
                while (children.iterator().hasNext()) {
                  final DataSnapshot member = children.iterator().next();
                  final String key = member.getKey();
                  if (!key.equals(String.valueOf(LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(ChatDetailActivity.this))))) {
                    if (!key.equals("status")) {
                      ((AddFriendMessage) newMessage).setFriendAdmin((Boolean) member.child("is_admin").getValue());
                      FirebaseDatabase.getInstance().getReference().getRoot().child("chat").
                          child("users").child(key).addValueEventListener(new ValueEventListener() {
                        @Override public void onDataChange(DataSnapshot friendSnapshot) {
                          if (log.isDebugEnabled()) {
                            log.debug("ONE_TO_ONE");
                          }
                          ((AddFriendMessage) newMessage).setFriendAvatarUrl((String) friendSnapshot.child("avatar").getValue());
                          ((AddFriendMessage) newMessage).setFriendDisplayName((String) friendSnapshot.child("nickname").getValue());
                          ((AddFriendMessage) newMessage)
                              .setFriendAvatarTimestamp(String.valueOf(friendSnapshot.child("avatar_timestamp").getValue()));
                          ((AddFriendMessage) newMessage).setFriendUserIdFriend(String.valueOf(friendSnapshot.getKey()));
                          ((AddFriendMessage) newMessage).setFriendFCMtoken(String.valueOf(friendSnapshot.child("fcm_token").getValue()));
                          if (slyceMessagingFragment != null) {
                            slyceMessagingFragment.getAdapter().observable.notifyObservers(dataSnapshot.getKey());
                          }
                        }

                        @Override public void onCancelled(DatabaseError databaseError) {
                          if (log.isErrorEnabled()) {
                            log.error("Error while try to connect to firebase", databaseError.toException());
                          }
                          ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException());
                        }
                      });
                      break;
                    }
                  }
                }
              }

              @Override public void onCancelled(DatabaseError databaseError) {
                if (log.isErrorEnabled()) {
                  log.error("Error while try to connect to firebase", databaseError.toException());
                }
                ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException());
              }
            });
          }
        }

        @Override public void onCancelled(DatabaseError databaseError) {
          if (log.isErrorEnabled()) {
            log.error("An error occurred while try to add listener to the members with key :' " + roomKey + "'");
          }
          ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException());
        }
      });
    } else {
      // The current user's own messages have an empty display name and the user's own avatar, and
      // are marked as local.
      newMessage.setDisplayName("");
      newMessage.setAvatarUrl(avatarCurrentDieser);
      newMessage.setUserId(dieserId);
      newMessage.setSource(MessageSource.LOCAL_USER);
    }
    // Every message carries the room key, and likes are copied by mapping the whole snapshot onto
    // Message.
    newMessage.setRoomKey(roomKey);
    if (dataSnapshot != null && dataSnapshot.getValue(Message.class) != null) {
      newMessage.setLikes(dataSnapshot.getValue(Message.class).getLikes());
    }
    return newMessage;
  }
}
