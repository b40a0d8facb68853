/*
 * Media message item for internal users that passes its MediaMessage and context to
 * MessageMediaItem and adds no behaviour of its own.
 */
package com.evnerel.dieselist.messaging.message.messageItem.internalUser.media;

import android.content.Context;

import com.evnerel.dieselist.messaging.message.MediaMessage;
import com.evnerel.dieselist.messaging.message.messageItem.master.media.MessageMediaItem;

public class MessageInternalUserMediaItem extends MessageMediaItem
{


    public MessageInternalUserMediaItem(MediaMessage message, Context context)
    {
        super(message, context);
    }
}
