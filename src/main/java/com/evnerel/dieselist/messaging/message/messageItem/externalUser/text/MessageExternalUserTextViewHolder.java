/*
 * Wires the external-user text row layout into the shared text view holder and applies colours
 * from the custom settings once, when the holder is created. Views are looked up first and styled
 * afterwards, so every colour call has its target.
 */
package com.evnerel.dieselist.messaging.message.messageItem.externalUser.text;

import android.view.View;

import androidx.core.content.ContextCompat;

import com.evnerel.dieselist.R;
import com.evnerel.dieselist.messaging.message.messageItem.master.text.MessageTextViewHolder;
import com.evnerel.dieselist.messaging.utils.CustomSettings;

public class MessageExternalUserTextViewHolder extends MessageTextViewHolder {

    public MessageExternalUserTextViewHolder(View view, CustomSettings customSettings) {

        super(view, customSettings);

        // These lookups must come before the styling below, which dereferences bubble, carrot,
        // text, username and timestamp.
        avatar = view.findViewById(R.id.message_scout_text_image_view_avatar);
        carrot = view.findViewById(R.id.message_scout_text_image_view_carrot);
        text = view.findViewById(R.id.message_scout_text_text_view_text);
        timestamp = view.findViewById(R.id.message_scout_text_text_view_timestamp);
        container = view.findViewById(R.id.message_scout_text_image_view_avatar_group);
        initials = view.findViewById(R.id.message_scout_text_text_view_initials);
        bubble = view.findViewById(R.id.messageContainer);
        username = view.findViewById(R.id.message_scout_text_view_username);

        // The bubble card takes the white colour resource, while the carrot is tinted with the
        // configured external bubble background colour through a colour filter.
        bubble.setCardBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.white));
        carrot.setColorFilter(customSettings.externalBubbleBackgroundColor);
        text.setTextColor(customSettings.externalBubbleTextColor);

        // Colours are applied per holder creation rather than per bind, so a recycled row keeps
        // them.
        username.setTextColor(customSettings.externalUsernameTextColor);
        username.setTextColor(customSettings.externalUsernameTextColor);
        timestamp.setTextColor(customSettings.timestampColor);
    }
}
