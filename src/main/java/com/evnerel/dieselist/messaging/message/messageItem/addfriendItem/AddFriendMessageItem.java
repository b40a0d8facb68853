/*
 * Shows a friend-request message and lets the recipient accept or decline it against the Firebase
 * chat tree. buildMessageItem styles the title, formats the date, posts the status-dependent text
 * and both avatar loads to the activity's handler, and wires the yes and no buttons. Accepting
 * writes status 1 and fresh timestamps under members, users, rooms and messages, bumps the
 * friend's unread counter and pushes an FCM notification, falling back to a PushService job if the
 * send fails. Declining deletes the room everywhere and closes the activity, and update rebuilds
 * the row when the message or its status changes.
 */
package com.evnerel.dieselist.messaging.message.messageItem.addfriendItem;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.evnerel.dieselist.DieselistApplication;
import com.evnerel.dieselist.R;
import com.evnerel.dieselist.fcm.Sender;
import com.evnerel.dieselist.messaging.message.AddFriendMessage;
import com.evnerel.dieselist.messaging.message.Message;
import com.evnerel.dieselist.messaging.message.MessageSource;
import com.evnerel.dieselist.messaging.message.messageItem.MessageItem;
import com.evnerel.dieselist.messaging.message.messageItem.MessageItemType;
import com.evnerel.dieselist.messaging.message.messageItem.MessageViewHolder;
import com.evnerel.dieselist.messaging.utils.DateUtils;
import com.evnerel.dieselist.services.PushService;
import com.smartnsoft.droid4me.app.ActivityController;
import com.smartnsoft.droid4me.app.Smarted;
import com.smartnsoft.droid4me.log.Logger;
import com.smartnsoft.droid4me.log.LoggerFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddFriendMessageItem extends MessageItem
{
	private static final Logger log = LoggerFactory.getInstance(AddFriendMessageItem.class);

	/**
	 * Weak, like activityWeakReference, so a kept item does not hold on to a recycled view or a
	 * finished activity; update reads both back and skips the rebuild when either has been
	 * collected.
	 */
	protected WeakReference<MessageViewHolder> addFriendViewHolderWeakReference;

	/**
	 * Handles on the four chat subtrees; every write below addresses a child of these by room key,
	 * user id or message id.
	 */
	private DatabaseReference members =  FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("members");
	private final DatabaseReference users =  FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("users");
	private final DatabaseReference rooms =  FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("rooms");
	private final DatabaseReference messages =  FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("messages");

	public AddFriendMessageItem(Message message)
	{
		super(message);
	}

	@Override
	public void buildMessageItem(final MessageViewHolder messageViewHolder, final Activity activity)
	{
		activityWeakReference = new WeakReference<>(activity);
		addFriendViewHolderWeakReference = new WeakReference<>(messageViewHolder);

		final AddFriendViewHolder addFriendViewHolder = (AddFriendViewHolder) messageViewHolder;
		final AddFriendMessage addFriendMessage = (AddFriendMessage) message;
        final int avatarSize = addFriendViewHolder.avatar.getResources().getDimensionPixelSize(R.dimen.avatarTinySize);

		/**
		 * Init the content view
		 */
		addFriendViewHolder.actionTitle.setTypeface(DieselistApplication.getTypefaceManager().getTypeface(activity, DieselistApplication.Typefaces.chatteaMaman));
		addFriendViewHolder.actionTitle.setTextColor(ContextCompat.getColor(activity, R.color.regular_black));

		/**
		 * Format the date
		 */
		date = DateUtils.getTimestamp(activity, message.getDate());

        ((Smarted<?>) activity).getHandler().post(new Runnable()
        {

            @Override
            public void run()
            {
                // Runs on the handler after buildMessageItem returns, so the status is read at
                // that moment. The long status is cast to int; -1 and 1 both show the connected
                // state, 0 shows a pending request, and any other value leaves the recycled views
                // as they were.
                switch ((int) addFriendMessage.getStatus())
                {
                    case -1:
                        addFriendViewHolder.actionTitle.setText(R.string.Addfriends_connected);
                        addFriendViewHolder.description.setVisibility(View.GONE);
                        addFriendViewHolder.yesNoLayout.setVisibility(View.GONE);
                        break;
                    case 0:
                        // When isFriendAdmin() is false the viewer only sees a waiting notice with
                        // the formatted date; when true the title names the friend and the yes/no
                        // buttons are shown so the request can be answered.
                        if (!addFriendMessage.isFriendAdmin())
                        {
                            addFriendViewHolder.actionTitle.setText(R.string.Addfriends_waiting_response);
                            addFriendViewHolder.description.setText(activity.getString(R.string.Addfriends_request_sent, date));
                            addFriendViewHolder.yesNoLayout.setVisibility(View.GONE);
                        } else
                        {
                            addFriendViewHolder.actionTitle.setText(activity.getString(R.string.Addfriends_wish_add_you, addFriendMessage.getFriendDisplayName()));
                            addFriendViewHolder.description.setText(date);
                            addFriendViewHolder.yesNoLayout.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 1:
                        addFriendViewHolder.actionTitle.setText(R.string.Addfriends_connected);
                        addFriendViewHolder.description.setVisibility(View.GONE);
                        addFriendViewHolder.yesNoLayout.setVisibility(View.GONE);
                        break;
                }

                // Glide refuses to start a load for a destroyed activity, and the posted runnable
                // may run after the activity is gone, so the avatars are skipped in that case.
                if (!activity.isDestroyed())
                {
                    // We load the avatar
                    Glide
                            .with(activity)
                            .load(addFriendMessage.getAvatarUrl())
                            .crossFade()
                            .placeholder(R.drawable.ic_placeholder_face)
                            .override(avatarSize, avatarSize)
                            .bitmapTransform(new CropCircleTransformation(activity))
                            .into(addFriendViewHolder.avatar);

                    // We load the friend's avatar
                    Glide
                            .with(activity)
                            .load(addFriendMessage.getFriendAvatarUrl())
                            .crossFade()
                            .placeholder(R.drawable.ic_placeholder_face)
                            .override(avatarSize, avatarSize)
                            .bitmapTransform(new CropCircleTransformation(activity))
                            .into(addFriendViewHolder.avatarFriends);
                }
            }
        });

		addFriendViewHolder.yes.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Answers.getInstance().logCustom(new CustomEvent("accepted_friend"));
				// Accepting sets the room's membership status to 1, the value the switch above
				// renders as connected.
				members.child(addFriendMessage.getRoomKey()).child("status").setValue(1);

				// We update the published time of the room
				Date date = new Date();
				long time = date.getTime();
				// The per-user room entries store the time negated, so a later acceptance gives a
				// smaller value: time 1000 is written as -1000, time 2000 as -2000. Both users and
				// the room share the one clock reading taken above.
				users.child(addFriendMessage.getFriendUserIdFriend()).child("rooms").child(addFriendMessage.getRoomKey()).child("timestamp").setValue(-time);
				users.child(addFriendMessage.getUserId()).child("rooms").child(addFriendMessage.getRoomKey()).child("timestamp").setValue(-time);

				// We update the last user
				rooms.child(addFriendMessage.getRoomKey()).child("last_user").setValue(Long.valueOf(addFriendMessage.getUserId()));

				// We update the published time of the room
				rooms.child(addFriendMessage.getRoomKey()).child("timestamp").setValue(time);

				// Rewrites the mime_type of the original request message in place rather than
				// adding a new message.
				messages.child(addFriendMessage.getRoomKey()).child(addFriendMessage.getMessageId()).child("mime_type").setValue("connected_friend");

				/**
				 * We update the unread messages counter
				 */
				members.child(addFriendMessage.getRoomKey()).child("members").child(addFriendMessage.getFriendUserIdFriend()).addListenerForSingleValueEvent
						(
								new ValueEventListener()
								{
									@Override
									public void onDataChange(DataSnapshot dataSnapshot)
									{
										// Read-then-write: a missing counter becomes 1 and an
										// existing one is incremented, e.g. a stored 3 is written
										// back as 4. The stored value is cast to Long, so it must
										// have been saved as a whole number.
										long unread = 1;
										if (dataSnapshot.child("unread_message").getValue() != null)
										{
											unread = (Long) dataSnapshot.child("unread_message").getValue();
											unread++;

										}
										dataSnapshot.getRef().child("unread_message").setValue(unread);
									}

									@Override
									public void onCancelled(DatabaseError firebaseError)
									{
										if (log.isErrorEnabled())
										{
											log.error("An error occurred with firebase", firebaseError.toException());
										}
										// Read failures are logged and passed to the droid4me
										// exception handler; the counter is then left unchanged.
										ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, firebaseError.toException());
									}
								}
						);

				/**
				 * Send notification
				 */
				Sender sender = new Sender("YOUR_FCM_SERVER_KEY");

				// The push payload carries the accepting user, room key, display name and avatar
				// with status 1 and is_admin false, addressed to the single token from
				// getTokenFCM(); the time to live is 28 × 24 × 60 × 60 = 2,419,200, which is 28
				// days counted in seconds.
				com.evnerel.dieselist.fcm.Message messageFCM = new com.evnerel.dieselist.fcm.Message.MessageBuilder()
						.addRegistrationToken(addFriendMessage.getTokenFCM())
						.addData("timestamp", new Date().getTime())
						.addData("user", addFriendMessage.getUserId())
						.addData("message", "")
						.addData("mime_type", addFriendMessage.getMimeType())
						.addData("room_key", addFriendMessage.getRoomKey())
						.addData("author", addFriendMessage.getDisplayName())
						.addData("photo_url", addFriendMessage.getAvatarUrl())
						.addData("group_name", addFriendMessage.getDisplayName())
						.addData("status", 1)
						.addData("is_admin", Boolean.valueOf(false))
                        .timeToLive(28L * 24 * 60 * 60)
						.build();

                sender.send(messageFCM, new Callback()
				{
					@Override
					public void onResponse(Call call, Response response)
					{
						// Only a call that fails outright reaches onFailure and gets rescheduled;
						// a response with an unsuccessful status ends here with nothing further
						// done.
						if (response.isSuccessful())
						{
							if (log.isDebugEnabled())
							{
								log.info("The push message has been sent properly");
							}
						}
					}

					@Override
					public void onFailure(Call call, Throwable throwable)
					{
						if (log.isErrorEnabled())
						{
							log.error("An error occurred while try to send a push message", throwable);
						}
						// If the message is not sent, we add the message to the service to send it later
						FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(view.getContext()));
						Bundle myExtrasBundle = new Bundle();
						String tokenFCM = addFriendMessage.getTokenFCM();
						ArrayList<String> tokens = new ArrayList<>();
						tokens.add(tokenFCM);
						myExtrasBundle.putStringArrayList("tokens", tokens);
						// A new timestamp is taken at failure time; it goes into the payload and
						// also becomes the job tag.
						long timestamp = new Date().getTime();
						myExtrasBundle.putLong("timestamp", timestamp);
						// Long.parseLong requires getUserId() to be a numeric string, otherwise
						// NumberFormatException is thrown from this callback.
						myExtrasBundle.putLong("user", Long.parseLong(addFriendMessage.getUserId()));
						myExtrasBundle.putString("message", "");
						myExtrasBundle.putString("mime_type", addFriendMessage.getMimeType());
						myExtrasBundle.putString("room_key", addFriendMessage.getRoomKey());
						myExtrasBundle.putString("author", addFriendMessage.getDisplayName());
						myExtrasBundle.putString("photo_url", addFriendMessage.getAvatarUrl());
						myExtrasBundle.putString("group_name", addFriendMessage.getDisplayName());
						myExtrasBundle.putLong("status", 1);
						myExtrasBundle.putBoolean("is_admin", false);

						// mustSchedule throws if the job cannot be scheduled;
						// setReplaceCurrent(false) keeps an existing job with the same tag rather
						// than replacing it, and Trigger.NOW with a linear retry strategy runs it
						// as soon as possible.
						dispatcher.mustSchedule(dispatcher.newJobBuilder()
								.setService(PushService.class)
								// uniquely identifies the job
								.setTag(String.valueOf(timestamp))
								.setReplaceCurrent(false)
								.setExtras(myExtrasBundle)
								.setTrigger(Trigger.NOW)
								.setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
								.build());
					}
				});
			}
		});

		addFriendViewHolder.no.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Declining first reads the room's member list so that every member's
				// users/<id>/rooms entry can be removed, not only the two users in the request.
				members.child(addFriendMessage.getRoomKey()).child("members").addListenerForSingleValueEvent(new ValueEventListener()
				{
					@Override
					public void onDataChange(DataSnapshot dataSnapshot)
					{
						Answers.getInstance().logCustom(new CustomEvent("declined_friend"));
						for (DataSnapshot member : dataSnapshot.getChildren())
						{
							// rooms.child(roomKey).getKey() is just the room key, so this removes
							// users/<member>/rooms/<roomKey>.
							users.child(member.getKey()).child("rooms").child(rooms.child(addFriendMessage.getRoomKey()).getKey()).removeValue();
						}
						// The room's members, messages and rooms nodes go only after the per-user
						// entries, and the activity is then finished since the conversation no
						// longer exists.
						members.child(addFriendMessage.getRoomKey()).removeValue();
						messages.child(addFriendMessage.getRoomKey()).removeValue();
						rooms.child(addFriendMessage.getRoomKey()).removeValue();
						activity.finish();
					}

					@Override
					public void onCancelled(DatabaseError databaseError)
					{

					}
				});
			}
		});
	}

	@Override
	public MessageItemType getMessageItemType()
	{
		return MessageItemType.ADD_FRIEND;
	}

	@Override
	public MessageSource getMessageSource()
	{
		return MessageSource.GENERAL;
	}

	@Override
	public void update(Observable o, Object arg)
	{
		final MessageViewHolder viewHolder = addFriendViewHolderWeakReference != null ? addFriendViewHolderWeakReference.get() : null;
		final Activity activity = activityWeakReference != null ? activityWeakReference.get() : null;
		// A String argument names a changed message, and only a match with this item's id triggers
		// a rebuild.
		if (viewHolder != null && arg != null && arg instanceof String && arg.equals(message.getMessageId()) && activity != null )
		{
			buildMessageItem(viewHolder, activity);
		}
		else if( viewHolder != null && arg != null && arg instanceof Long && activity != null )
		{
			((AddFriendMessage) message).setStatus((Long) arg);
			// A Long argument is taken as the new status and stored on the message before
			// rebuilding, e.g. 1 turns a pending request into the connected view.
			buildMessageItem(viewHolder, activity);
		}
	}
}
