/*
 * Text chat item for messages from an external user; it hands the text message and context
 * straight to the shared text item base.
 */
package com.evnerel.dieselist.messaging.message.messageItem.externalUser.text;

import android.content.Context;

import com.evnerel.dieselist.messaging.message.TextMessage;
import com.evnerel.dieselist.messaging.message.messageItem.master.text.MessageTextItem;

public class MessageExternalUserTextItem extends MessageTextItem {

    public MessageExternalUserTextItem(TextMessage message, Context context) {

        super(message, context);
    }
}
