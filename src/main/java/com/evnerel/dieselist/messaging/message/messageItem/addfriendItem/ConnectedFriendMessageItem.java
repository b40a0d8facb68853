/*
 * Shows an accepted friend request as a fixed connected row with both avatars, reusing
 * AddFriendViewHolder and the parent's weak references but none of its buttons or status switch.
 * buildMessageItem sets the title and hides the description and yes/no controls at once, then
 * posts the two avatar loads to the activity's handler. The item reports the CONNECTED_FRIEND type
 * and keeps the parent's GENERAL source.
 */
package com.evnerel.dieselist.messaging.message.messageItem.addfriendItem;

import android.app.Activity;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.evnerel.dieselist.DieselistApplication;
import com.evnerel.dieselist.R;
import com.evnerel.dieselist.messaging.message.AddFriendMessage;
import com.evnerel.dieselist.messaging.message.Message;
import com.evnerel.dieselist.messaging.message.messageItem.MessageItemType;
import com.evnerel.dieselist.messaging.message.messageItem.MessageViewHolder;
import com.smartnsoft.droid4me.app.Smarted;

import java.lang.ref.WeakReference;
import java.util.Observable;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class ConnectedFriendMessageItem extends AddFriendMessageItem
{

	public ConnectedFriendMessageItem(Message message)
	{
		super(message);
	}

	/**
	 * Replaces the parent's build entirely, so no click listeners are installed and the stored
	 * status never changes what is shown.
	 */
	@Override
	public void buildMessageItem(MessageViewHolder messageViewHolder, final Activity activity)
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
		addFriendViewHolder.actionTitle.setText(R.string.Addfriends_connected);
		addFriendViewHolder.description.setVisibility(View.GONE);
		addFriendViewHolder.yesNoLayout.setVisibility(View.GONE);

		((Smarted<?>) activity).getHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				// The posted runnable can run after the activity is destroyed, and Glide rejects
				// loads for a destroyed activity, so both avatars are skipped then.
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
	}

	@Override
	public MessageItemType getMessageItemType()
	{
		return MessageItemType.CONNECTED_FRIEND;
	}

	/**
	 * Same triggers as the parent's update, but it tests the references for null first and their
	 * referents separately before rebuilding.
	 */
	@Override
	public void update(Observable o, Object arg)
	{
		final MessageViewHolder messageViewHolder = addFriendViewHolderWeakReference == null ? null : addFriendViewHolderWeakReference.get();
		final Activity activity = activityWeakReference == null ? null : activityWeakReference.get();
		// A String equal to this message's id means the message changed, and the row is rebuilt if
		// the holder and activity are still alive.
		if (addFriendViewHolderWeakReference != null && arg != null && arg instanceof String && arg.equals(message.getMessageId()) && activityWeakReference != null )
		{
			if (messageViewHolder != null && activity != null)
			{
				buildMessageItem(messageViewHolder, activity);
			}
		}
		else if( addFriendViewHolderWeakReference != null && arg != null && arg instanceof Long && activityWeakReference != null )
		{
			((AddFriendMessage) message).setStatus((Long) arg);
			// A Long is stored as the new status; the rebuild that follows draws the same
			// connected row whatever the value.
			if (messageViewHolder != null && activity != null)
			{
				buildMessageItem(messageViewHolder, activity);
			}
		}
	}
}
