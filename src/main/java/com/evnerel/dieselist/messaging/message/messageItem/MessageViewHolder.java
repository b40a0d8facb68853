/*
 * Base RecyclerView holder for one chat message row: it counts the message's reactions, shows them
 * as pinned chips, and lets the current user react with a long press. updateView first rebuilds
 * two maps from message.getLikes(): the count per LikeType and the current user's own types. Both
 * the long-press handler and the chip display then read these maps, so they must be refilled
 * before either runs. Picking a reaction replaces the user's like node under
 * chat/messages/room/messageId/likes, then reads the author and the reacting user from chat/users
 * to send a push, and falls back to a PushService job if sending fails. Subclasses supply the
 * emoji show/hide hooks and may route long presses to a Giphy view.
 */
package com.evnerel.dieselist.messaging.message.messageItem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.evnerel.dieselist.ChatDetailActivity;
import com.evnerel.dieselist.LogInActivity;
import com.evnerel.dieselist.R;
import com.evnerel.dieselist.fcm.Sender;
import com.evnerel.dieselist.fragment.ToolTipDialogFragment;
import com.evnerel.dieselist.messaging.message.Message;
import com.evnerel.dieselist.messaging.utils.CustomSettings;
import com.evnerel.dieselist.services.PushService;
import com.evnerel.dieselist.viewmodel.Diese.LikeType;
import com.evnerel.dieselist.viewmodel.LikeMessage;
import com.smartnsoft.droid4me.app.ActivityController;
import com.smartnsoft.droid4me.app.Smarted;
import com.smartnsoft.droid4me.log.Logger;
import com.smartnsoft.droid4me.log.LoggerFactory;
import com.smartnsoft.droid4me.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class MessageViewHolder extends RecyclerView.ViewHolder {


    /**
     * Used only by the push-send callbacks inside the long-press handler.
     */
    private Logger log = LoggerFactory.getInstance(MessageViewHolder.class);

    //message item
    public TextView initials;
    public TextView username;
    protected TextView text;
    public ImageView avatar;
    protected WeakReference<Activity> activity;
    public ViewGroup container;
    public TextView timestamp;
    public MessageItem messageItem;
    protected boolean isLastConsecutiveMessageFromSource;

    //custom settings
    public CustomSettings customSettings;

    //customview for emoji
    protected ViewGroup emojiVeryBad;
    /**
     * Each chip ViewGroup, including emojiVeryBad above, must contain R.id.pinnedImageView and
     * R.id.total children, which fillReactionCount fills.
     */
    protected ViewGroup emojiBad;
    protected ViewGroup emojiNormal;
    protected ViewGroup emojiGood;
    protected ViewGroup emojiVeryGood;
    /**
     * Handled the same way as the other chips in displayIconAndNumberFromType, although it is
     * private and final.
     */
    private final ViewGroup emojiLike;
    protected ViewGroup messageContainer;
    protected ViewGroup emojiContainer;

    protected View pictoContainer;

    /**
     * Wraps all the chips. It is hidden as INVISIBLE, which keeps its layout space, when there are
     * no reactions, and a click on it broadcasts the full like list.
     */
    protected ViewGroup pinnedEmojiContainer;


    /**
     * Rebuilt by setLikesByType. For example, likes {a: GOOD, b: GOOD, c: LIKE} give {GOOD=2,
     * LIKE=1}; types with no likes are absent rather than stored as zero.
     */
    private final Map<LikeType, Integer> likesByTypeMap = new HashMap<>();
    /**
     * Holds at most one key, the current user's id as a string, because setLikesByUser skips every
     * other user's likes.
     */
    final Map<String, Set<LikeType>> likeTypeByUserId = new HashMap<>();

    /**
     * Every id looked up here must exist in each subclass layout as a ViewGroup, because
     * displayIconAndNumberFromType calls setVisibility on every chip without a null check.
     */
    public MessageViewHolder(View itemView, CustomSettings customSettings) {
        super(itemView);

        this.customSettings = customSettings;
        this.emojiVeryBad = (ViewGroup) itemView.findViewById(R.id.verybad);
        this.emojiBad = (ViewGroup) itemView.findViewById(R.id.bad);
        this.emojiNormal = (ViewGroup) itemView.findViewById(R.id.normal);
        this.emojiGood = (ViewGroup) itemView.findViewById(R.id.good);
        this.emojiVeryGood = (ViewGroup) itemView.findViewById(R.id.verygood);
        this.emojiLike = (ViewGroup) itemView.findViewById(R.id.like);

        messageContainer = itemView.findViewById(R.id.messageContainer);
        emojiContainer = itemView.findViewById(R.id.emoji_container);
        pictoContainer = itemView.findViewById(R.id.pictoContainer);

        pinnedEmojiContainer = (ViewGroup) itemView.findViewById(R.id.usersReaction);
    }

    /**
     * The maps are recomputed first because the long-press handler and the posted display runnable
     * both read them. The activity reference must still resolve to a ChatDetailActivity that is
     * also Smarted, since it is cast to both.
     */
    public void updateView(final WeakReference<Activity> activity, final Message message, final boolean isMerged, final boolean hasMargin) {

        setLikesByType(message);
        setLikesByUser(activity.get(), message);

        final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {


            // A field of the anonymous listener, so this one list is kept for the listener's
            // lifetime and shared by every long press on it; it is also passed to the fallback
            // job.
            public ArrayList<String> registrationIds = new ArrayList<>();

            @Override
            public boolean onLongClick(View view) {

                // Get instance of Vibrator from current Context
                Vibrator v = (Vibrator) activity.get().getSystemService(Context.VIBRATOR_SERVICE);

                // Vibrate for 50 milliseconds
                v.vibrate(50);

                final View itemView = MessageViewHolder.this.itemView;

                // likes is the current user's set of types, or an empty set if they have none.
                // selectedLikeId is the key of their first like in map iteration order, or "" if
                // they have none.
                final Set<LikeType> likes = getLikesById(activity.get());
                final String selectedLikeId = getSelectedLikeId(activity.get(), message);

                // The dialog reports the chosen type, the key of the previous like, and whether
                // the same type was picked again.
                final ToolTipDialogFragment fragment = new ToolTipDialogFragment(likes, selectedLikeId, itemView, ToolTipDialogFragment.TooltipType.TextRight, new OnLikeListener() {
                    @Override
                    public void onLikeSelectedValue(ToolTipDialogFragment toolTipDialogFragment, final LikeType likeType, String previousLikeChild, boolean isSameValue) {


                        final DatabaseReference root = FirebaseDatabase.getInstance().getReference();

                        final String messageId = message.getMessageId();
                        final String room = message.getRoomKey();
                        final DatabaseReference currentMessageReference = root.getRoot().child("chat").child("messages").child(room).child(messageId);

                        // Removing first makes the choice a replacement or a toggle. If the user
                        // had GOOD under key k and picks GOOD again, k is removed and nothing is
                        // pushed, so the reaction clears. If they pick LIKE instead, k is removed
                        // and a new LIKE node is pushed.
                        if (!TextUtils.isEmpty(previousLikeChild)) {
                            // The completion listener is empty, so the removal result is ignored.
                            currentMessageReference.child("likes").child(previousLikeChild).removeValue(new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                }
                            });
                        }

                        if (!isSameValue) {
                            // Long.valueOf throws NumberFormatException if the stored dieser id is
                            // not numeric. The epoch-millisecond timestamp is reused later as the
                            // job tag.
                            final LikeMessage likeMessage = new LikeMessage(new Date().getTime(), Long.valueOf(LogInActivity.getCurrentDieserId(((ChatDetailActivity) activity.get()).getPreferences())), likeType);
                            // push() creates a new unique child key, so each reaction is stored as
                            // its own node.
                            currentMessageReference.child("likes").push().updateChildren(likeMessage.toMap());

                            // Two nested single reads: first the message author, whose token
                            // receives the push, then the reacting user, whose name and avatar
                            // fill it. The push is built only after both reads return.
                            final DatabaseReference userRoot = FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("users");
                            userRoot.child(message.getUserId()).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
                                    userRoot.child(String.valueOf(likeMessage.userId)).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull final DataSnapshot authorOfLikeDataSnapshot) {

                                            // If the author has no fcm_token, nothing is added and
                                            // the send goes ahead with whatever the shared list
                                            // already holds.
                                            if (dataSnapshot.child("fcm_token").getValue() != null) {
                                                registrationIds.add((String) dataSnapshot.child("fcm_token").getValue());
                                            }
                                            // The message field carries the emoji text from
                                            // getEmojiFromLikeType, and mime_type "reaction" marks
                                            // the payload as a reaction rather than a chat text.
                                            new Sender("YOUR_FCM_SERVER_KEY").send(new com.evnerel.dieselist.fcm.Message.MessageBuilder()
                                                    .addRegistrationToken(registrationIds)
                                                    .addData("timestamp", new Date().getTime())
                                                    .addData("user", likeMessage.userId)
                                                    .addData("message", getEmojiFromLikeType(likeType))
                                                    .addData("mime_type", "reaction")
                                                    .addData("room_key", room)
                                                    .addData("author", authorOfLikeDataSnapshot.child("nickname") == null ? "" : authorOfLikeDataSnapshot.child("nickname").getValue())
                                                    .addData("photo_url", authorOfLikeDataSnapshot.child("avatar") == null ? "" : authorOfLikeDataSnapshot.child("avatar").getValue())
                                                    .addData("group_name", authorOfLikeDataSnapshot.child("nickname") == null ? "" : authorOfLikeDataSnapshot.child("nickname").getValue())
                                                    .addData("status", 1)
                                                    .addData("message_id", messageId)
                                                    .addData("is_admin", false)
                                                    .timeToLive(2419200L)
                                                    .build(), new Callback() {

                                                @Override
                                                public void onResponse(final Call call, final Response response) {
                                                    // Success is logged only when debug is enabled, and
                                                    // at info level; responses that are not successful
                                                    // are not handled.
                                                    if (response.isSuccessful()) {
                                                        if (MessageViewHolder.this.log.isDebugEnabled()) {
                                                            log.info("The push message has been sent properly");
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onFailure(final Call call, final Throwable e) {
                                                    if (log.isErrorEnabled()) {
                                                        log.error("An error occurred while try to send a push message", e);
                                                    }

                                                    // Create a new dispatcher using the Google Play driver.
                                                    FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(MessageViewHolder.this.container.getContext()));


                                                    final Bundle extras = new Bundle();
                                                    extras.putStringArrayList("tokens", registrationIds);
                                                    extras.putLong("timestamp", new Date().getTime());
                                                    extras.putLong("user", likeMessage.userId);
                                                    extras.putString("message", getEmojiFromLikeType(likeType));
                                                    extras.putString("mime_type", "reaction");
                                                    extras.putString("room_key", room);
                                                    // The casts throw ClassCastException if nickname or
                                                    // avatar hold a non-String value.
                                                    extras.putString("author", authorOfLikeDataSnapshot.child("nickname") == null ? "" : (String) authorOfLikeDataSnapshot.child("nickname").getValue());
                                                    extras.putString("photo_url", authorOfLikeDataSnapshot.child("avatar") == null ? "" : (String) authorOfLikeDataSnapshot.child("avatar").getValue());
                                                    extras.putString("group_name", "");
                                                    extras.putString("message_id", messageId);
                                                    extras.putLong("status", 1);
                                                    extras.putBoolean("is_admin", false);

                                                    // The tag is the like's timestamp, and with
                                                    // setReplaceCurrent(false) a second job with the
                                                    // same tag does not replace the first.
                                                    Job myJob = dispatcher.newJobBuilder()
                                                            // the JobService that will be called
                                                            .setService(PushService.class)
                                                            // uniquely identifies the job
                                                            .setTag(String.valueOf(likeMessage.timestamp))
                                                            // don't overwrite an existing job with the same tag
                                                            .setReplaceCurrent(false)
                                                            // push payload
                                                            .setExtras(extras)
                                                            // start immediately
                                                            .setTrigger(Trigger.NOW)
                                                            // retry with linear backoff
                                                            .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                                                            .build();

                                                    // mustSchedule throws instead of returning a status
                                                    // code when the job cannot be scheduled.
                                                    dispatcher.mustSchedule(myJob);


                                                }
                                            });
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {
                                            // A cancelled read is reported through the droid4me
                                            // exception handler, and no push is sent for this
                                            // reaction.
                                            ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException());
                                        }
                                    });
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                    ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException());
                                }
                            });

                        }
                        // Dismissed as soon as the writes are started; all the Firebase and push
                        // calls finish asynchronously afterwards.
                        toolTipDialogFragment.dismiss();
                    }
                }, message);
                // Shown with an empty tag through the activity's support fragment manager.
                fragment.show(((ChatDetailActivity) activity.get()).getSupportFragmentManager(), "");

                // Returning true consumes the long press, so no click fires after it.
                return true;
            }
        };

        // Subclasses that return true from isGiphyAttributes must also override getGiphyView,
        // because the base version returns null and this call would then throw.
        if (!isGiphyAttributes()) {
            this.itemView.setOnLongClickListener(onLongClickListener);
        } else {
            this.getGiphyView().setOnLongClickListener(onLongClickListener);
        }

        // The display is posted to the activity handler, and the runnable captures the live field
        // map rather than a copy. A later updateView that runs before it changes what it shows.
        if (message.getLikes() != null) {
            final Map<LikeType, Integer> likesByTypeMap = getLikesByTypeMap();
            ((Smarted<Activity>) activity.get()).getHandler().post(new Runnable() {
                @Override
                public void run() {
                    displayIconAndNumberFromType(activity.get(), likesByTypeMap);
                    onDisplayEmoji();
                }
            });
        } else {
            // With no likes the container is hidden at once, on the calling thread, and the
            // subclass hook runs right after.
            hideAllIcons();
            onHideEmoji();
        }

        // The like list is read when the click happens, not at bind time, then copied into an
        // ArrayList and sent as the local "reactionAction" broadcast.
        pinnedEmojiContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ArrayList<LikeMessage> likeMessages = new ArrayList<>();
                for (Map.Entry<String, LikeMessage> entry : message.getLikes().entrySet()) {
                    likeMessages.add(entry.getValue());
                }
                LocalBroadcastManager.getInstance(pinnedEmojiContainer.getContext()).sendBroadcast(new Intent("reactionAction").putExtra("likeMessagesExtra", likeMessages));
            }
        });
    }

    /**
     * INVISIBLE rather than GONE, so the row keeps the space the reactions would use.
     */
    private void hideAllIcons() {
        if (pinnedEmojiContainer != null)
            pinnedEmojiContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Called synchronously after the chips are hidden because the message has no likes.
     */
    protected abstract void onHideEmoji();

    /**
     * Called on the activity handler right after the chips have been filled.
     */
    protected abstract void onDisplayEmoji();

    /**
     * Returns the emoji text sent as the push message for each type; any other type gives "".
     */
    private String getEmojiFromLikeType(LikeType likeType) {
        switch (likeType) {
            case LIKE:
                return "👍";
            case VERY_GOOD:
                return "😍";
            case GOOD:
                return "😂";
            case NORMAL:
                return "😢";
            case BAD:
                return "😑";
            case VERY_BAD:
                return "😵";
            default:
                return "";
        }
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    public void onViewRecycled() {

    }

    /**
     * List all reactions in a pinned ones
     *
     * @param activity
     * @param likesByType
     */
    private void displayIconAndNumberFromType(Activity activity, Map<LikeType, Integer> likesByType) {

        // Counts how many reaction types are shown, not the total number of reactions. For
        // {GOOD=2, LIKE=1} it ends at 2: the GOOD chip shows "2", the LIKE chip shows "1", and the
        // other four are GONE.
        int totalLikes = 0;

        // The null check is needed because absent types are missing from the map, and unboxing
        // null would throw; the same pattern repeats for each type below.
        if (likesByType.get(LikeType.VERY_BAD) != null && likesByType.get(LikeType.VERY_BAD) > 0) {
            fillReactionCount(emojiVeryBad, R.drawable.ic_smiley_selected_1, (likesByType.get(LikeType.VERY_BAD)));
            emojiVeryBad.setVisibility(View.VISIBLE);
            totalLikes++;
        } else {
            emojiVeryBad.setVisibility(View.GONE);
        }

        if (likesByType.get(LikeType.BAD) != null && likesByType.get(LikeType.BAD) > 0) {
            fillReactionCount(emojiBad, R.drawable.ic_smiley_selected_2, (likesByType.get(LikeType.BAD)));
            emojiBad.setVisibility(View.VISIBLE);
            totalLikes++;
        } else {
            emojiBad.setVisibility(View.GONE);
        }

        if (likesByType.get(LikeType.NORMAL) != null && likesByType.get(LikeType.NORMAL) > 0) {
            fillReactionCount(emojiNormal, R.drawable.ic_smiley_sad, likesByType.get(LikeType.NORMAL));
            emojiNormal.setVisibility(View.VISIBLE);
            totalLikes++;
        } else {
            emojiNormal.setVisibility(View.GONE);
        }

        if (likesByType.get(LikeType.GOOD) != null && likesByType.get(LikeType.GOOD) > 0) {
            fillReactionCount(emojiGood, R.drawable.ic_smiley_laugh, (likesByType.get(LikeType.GOOD)));
            emojiGood.setVisibility(View.VISIBLE);
            totalLikes++;
        } else {
            emojiGood.setVisibility(View.GONE);
        }

        if (likesByType.get(LikeType.VERY_GOOD) != null && likesByType.get(LikeType.VERY_GOOD) > 0) {
            fillReactionCount(emojiVeryGood, R.drawable.ic_smiley_selected_5, (likesByType.get(LikeType.VERY_GOOD)));
            emojiVeryGood.setVisibility(View.VISIBLE);
            totalLikes++;
        } else {
            emojiVeryGood.setVisibility(View.GONE);
        }

        if (likesByType.get(LikeType.LIKE) != null && likesByType.get(LikeType.LIKE) > 0) {
            fillReactionCount(emojiLike, R.drawable.ic_smiley_like, (likesByType.get(LikeType.LIKE)));
            emojiLike.setVisibility(View.VISIBLE);
            totalLikes++;
        } else {
            emojiLike.setVisibility(View.GONE);
        }

        // The container reappears only if at least one chip is visible.
        if (totalLikes == 0)
            hideAllIcons();
        else
            pinnedEmojiContainer.setVisibility(View.VISIBLE);


    }

    /**
     * Accesses subviews and sets correct icon and number to display in the viewHolder
     *
     * @param viewGroup
     * @param icon
     * @param number
     */
    private void fillReactionCount(ViewGroup viewGroup, int icon, Integer number) {
        // Both children are looked up again on every call rather than cached.
        ImageView pinnedImageView = viewGroup.findViewById(R.id.pinnedImageView);
        TextView likeTotal = viewGroup.findViewById(R.id.total);

        pinnedImageView.setImageResource(icon);
        likeTotal.setText(String.valueOf(number));
    }

    /**
     * Clears the map and counts again, so repeated binds on a recycled holder never add up. If the
     * message has no likes, the map stays empty.
     */
    public void setLikesByType(Message message) {

        likesByTypeMap.clear();

        if (message.getLikes() != null) {
            for (Map.Entry<String, LikeMessage> entry : message.getLikes().entrySet()) {

                LikeType likeType = entry.getValue().likeType;

                // First sight of a type stores 1; each later one adds 1.
                if (likesByTypeMap.containsKey(likeType))
                    likesByTypeMap.put(likeType, likesByTypeMap.get(likeType) + 1);
                else
                    likesByTypeMap.put(likeType, 1);
            }
        }
    }

    /**
     * Keeps only the current user's likes. Both ids pass through String.valueOf, so a numeric id
     * and its string form compare equal.
     */
    public void setLikesByUser(Activity activity, Message message) {

        likeTypeByUserId.clear();

        if (message.getLikes() != null) {

            for (Map.Entry<String, LikeMessage> entry : message.getLikes().entrySet()) {

                // The current id is read from preferences again for every entry.
                if (String.valueOf(entry.getValue().userId).equals(String.valueOf(LogInActivity.getCurrentDieserId(((ChatDetailActivity) activity).getPreferences())))) {
                    if (likeTypeByUserId.get(String.valueOf(entry.getValue().userId)) == null) {
                        Set<LikeType> list = new HashSet<>();
                        list.add(entry.getValue().likeType);
                        likeTypeByUserId.put(String.valueOf(entry.getValue().userId), list);
                    } else {

                        Set<LikeType> list = likeTypeByUserId.get(String.valueOf(entry.getValue().userId));
                        list.add(entry.getValue().likeType);
                        likeTypeByUserId.put(String.valueOf(entry.getValue().userId), list);
                    }

                }
            }

        }
    }

    /**
     * Returns null in the base class and is used only when isGiphyAttributes returns true.
     */
    protected View getGiphyView() {
        return null;
    }


    /**
     * Returns the live map, not a copy, and the next setLikesByType clears it.
     */
    public Map<LikeType, Integer> getLikesByTypeMap() {
        return likesByTypeMap;
    }

    /**
     * Returns a new empty set when the current user has no likes, and otherwise the set stored
     * under their id.
     */
    public Set<LikeType> getLikesById(Activity activity) {
        return likeTypeByUserId == null || likeTypeByUserId.isEmpty() ? new HashSet<LikeType>() : likeTypeByUserId.get(String.valueOf(LogInActivity.getCurrentDieserId(((ChatDetailActivity) activity).getPreferences())));
    }


    /**
     * Returns the key of the first like by the current user in map iteration order, or "" when
     * there is none. The dialog passes that "" back as previousLikeChild, and the
     * TextUtils.isEmpty check then skips the removal.
     */
    public String getSelectedLikeId(Activity activity, Message message) {

        if (message.getLikes() != null) {
            for (Map.Entry<String, LikeMessage> entry : message.getLikes().entrySet()) {

                if (String.valueOf(LogInActivity.getCurrentDieserId(((ChatDetailActivity) activity).getPreferences())).equals(String.valueOf(entry.getValue().userId)))
                    return entry.getKey();
            }
        }

        return "";
    }

    /**
     * Subclasses return true to move the long-press listener from the whole row onto getGiphyView.
     */
    protected boolean isGiphyAttributes() {
        return false;
    }

    /**
     * likeChildFirebase is the key of the like to remove first, and isSame true means no new like
     * is pushed.
     */
    public interface OnLikeListener {
        void onLikeSelectedValue(ToolTipDialogFragment dialogFragment, LikeType likeType, String likeChildFirebase, boolean isSame);
    }
}
