/*
 * Media chat item for messages from an external user; it passes the media message and context
 * unchanged to the shared media item base.
 */
package com.evnerel.dieselist.messaging.message.messageItem.externalUser.media;

import android.content.Context;

import com.evnerel.dieselist.messaging.message.MediaMessage;
import com.evnerel.dieselist.messaging.message.messageItem.master.media.MessageMediaItem;

public class MessageExternalUserMediaItem extends MessageMediaItem {

    public MessageExternalUserMediaItem(MediaMessage message, Context context) {

        super(message, context);
    }
}
