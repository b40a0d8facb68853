/*
 * View holder for the internal-user text layout: it fills the inherited view fields from that
 * layout and applies the bubble, carrot, text and timestamp colors once, at construction.
 */
package com.evnerel.dieselist.messaging.message.messageItem.internalUser.text;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.evnerel.dieselist.R;
import com.evnerel.dieselist.messaging.message.messageItem.master.text.MessageTextViewHolder;
import com.evnerel.dieselist.messaging.utils.CustomSettings;

public class MessageInternalUserTextViewHolder extends MessageTextViewHolder
{
    public MessageInternalUserTextViewHolder(View itemView, CustomSettings customSettings)
    {
        super(itemView, customSettings);

        avatar = (ImageView) itemView.findViewById(R.id.message_user_text_image_view_avatar);
        carrot = (ImageView) itemView.findViewById(R.id.message_user_text_image_view_carrot);
        initials = (TextView) itemView.findViewById(R.id.message_user_text_text_view_initials);
        text = (TextView) itemView.findViewById(R.id.message_user_text_text_view_text);
        timestamp = (TextView) itemView.findViewById(R.id.message_user_text_text_view_timestamp);
        container = (ViewGroup) itemView.findViewById(R.id.message_user_text_view_group_avatar);
        bubble = (CardView) itemView.findViewById(R.id.messageContainer);
        username = (TextView) itemView.findViewById(R.id.message_user_text_view_username);

        // The bubble takes a fixed color resource, while the carrot tint and the text and
        // timestamp colors come from customSettings; set only here, they stay for every item later
        // bound to this holder.
        bubble.setCardBackgroundColor(ContextCompat.getColor(itemView.getContext(),R.color.background_navy_light));
        carrot.setColorFilter(customSettings.localBubbleBackgroundColor);
        text.setTextColor(customSettings.localBubbleTextColor);
        timestamp.setTextColor(customSettings.timestampColor);
    }
}
