/*
 * Binds the external-user media row layout to the view references declared in the shared media
 * view holder, so the inherited binding code works against this layout's views.
 */
package com.evnerel.dieselist.messaging.message.messageItem.externalUser.media;

import android.view.View;

import com.evnerel.dieselist.R;
import com.evnerel.dieselist.messaging.message.messageItem.master.media.MessageMediaViewHolder;
import com.evnerel.dieselist.messaging.utils.CustomSettings;

public class MessageExternalUserMediaViewHolder extends MessageMediaViewHolder {

    public MessageExternalUserMediaViewHolder(View view, CustomSettings customSettings) {

        super(view, customSettings);

        // Assigned after super returns, so from here on each field points at a view from this row
        // layout; an id absent from the inflated view would leave that field null.
        container = view.findViewById(R.id.message_scout_media_image_view_avatar_group);
        avatar = view.findViewById(R.id.message_scout_media_image_view_avatar);
        media = view.findViewById(R.id.message_scout_media_picasso_rounded_image_view_media);
        timestamp = view.findViewById(R.id.message_scout_media_text_view_timestamp);
        initials = view.findViewById(R.id.message_scout_media_text_view_initials);
        username = view.findViewById(R.id.message_scout_media_text_view_username);
    }
}
