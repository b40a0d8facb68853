/*
 * View holder for the internal-user media layout that assigns that layout's views to the fields
 * MessageMediaViewHolder declares, so MessageMediaItem can bind it like any other media row.
 */
package com.evnerel.dieselist.messaging.message.messageItem.internalUser.media;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnerel.dieselist.R;
import com.evnerel.dieselist.messaging.message.messageItem.master.media.MessageMediaViewHolder;
import com.evnerel.dieselist.messaging.utils.CustomSettings;
import com.smartnsoft.droid4me.support.v7.widget.SmartAppCompatImageView;

public class MessageInternalUserViewHolder extends MessageMediaViewHolder
{
    public MessageInternalUserViewHolder(View itemView, CustomSettings customSettings)
    {
        super(itemView, customSettings);

        // findViewById returns null for any id missing from the inflated layout, and of these
        // fields MessageMediaItem null-checks only username before using it.
        avatar = (ImageView) itemView.findViewById(R.id.message_user_media_image_view_avatar);
        media = (SmartAppCompatImageView) itemView.findViewById(R.id.message_user_media_picasso_rounded_image_view_media);
        initials = (TextView) itemView.findViewById(R.id.message_user_media_text_view_initials);
        timestamp = (TextView) itemView.findViewById(R.id.message_user_media_text_view_timestamp);
        container = (ViewGroup) itemView.findViewById(R.id.message_user_media_view_group_avatar);
        username = (TextView) itemView.findViewById(R.id.message_scout_text_view_username);
        messageContainer = (ViewGroup) itemView.findViewById(R.id.messageContainer);
    }
}
