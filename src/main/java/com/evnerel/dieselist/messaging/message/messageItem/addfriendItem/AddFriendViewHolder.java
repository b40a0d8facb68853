/*
 * Binds the views of a friend-request row: both avatars, the title and description texts, and the
 * yes/no controls that AddFriendMessageItem shows or hides and wires to click handlers.
 */
package com.evnerel.dieselist.messaging.message.messageItem.addfriendItem;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnerel.dieselist.R;
import com.evnerel.dieselist.messaging.message.messageItem.MessageViewHolder;
import com.evnerel.dieselist.messaging.utils.CustomSettings;

public class AddFriendViewHolder extends MessageViewHolder
{
	public final ImageView avatarFriends;
	public final TextView actionTitle;
	public final TextView description;
	public final ViewGroup actionContainer;
	public final ViewGroup yesNoLayout;
	public final ImageView yes;
	public final ImageView no;

	public AddFriendViewHolder(View view, CustomSettings customSettings)
	{
		super(view, customSettings);

		actionContainer = (ViewGroup) view.findViewById(R.id.actionContainer);
		// avatar is a field inherited from MessageViewHolder, so it is assigned here rather than
		// declared in this class.
		avatar = (ImageView) view.findViewById(fr.evnerel.dieselist.R.id.avatar);
		avatarFriends = (ImageView) view.findViewById(R.id.avatar_friend);
		actionTitle = (TextView) view.findViewById(R.id.actionTitle);
		description = (TextView) view.findViewById(R.id.description);
		yesNoLayout = (ViewGroup) view.findViewById(R.id.yes_no_layout);
		yes = (ImageView) view.findViewById(R.id.yes);
		no = (ImageView) view.findViewById(R.id.no);
	}

	/**
	 * The emoji display hooks do nothing for this row type.
	 */
	@Override
	protected void onDisplayEmoji()
	{
	}

	@Override
	protected void onHideEmoji()
	{
	}

}
