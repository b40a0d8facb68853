/*
 * Text message item for internal users; it hands its TextMessage and context to MessageTextItem
 * and adds nothing else.
 */
package com.evnerel.dieselist.messaging.message.messageItem.internalUser.text;

import android.content.Context;

import com.evnerel.dieselist.messaging.message.TextMessage;
import com.evnerel.dieselist.messaging.message.messageItem.master.text.MessageTextItem;

public class MessageInternalUserTextItem extends MessageTextItem
{
    public MessageInternalUserTextItem(TextMessage message, Context context)
    {
        super(message, context);
    }
}
