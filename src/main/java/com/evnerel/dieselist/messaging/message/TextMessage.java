/*
 * Message kind for user text that picks its row by source and passes the Context on to that row's
 * constructor.
 */
package com.evnerel.dieselist.messaging.message;

import android.content.Context;

import com.evnerel.dieselist.messaging.message.messageItem.MessageItem;
import com.evnerel.dieselist.messaging.message.messageItem.externalUser.text.MessageExternalUserTextItem;
import com.evnerel.dieselist.messaging.message.messageItem.internalUser.text.MessageInternalUserTextItem;

/**
 * A text written by a user: an incoming bubble when it comes from another user, an outgoing one
 * otherwise.
 */
public class TextMessage extends Message {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public MessageItem toMessageItem(Context context) {
        // Only EXTERNAL_USER counts as another user, so a null or any other source gives the
        // outgoing bubble, as in MediaMessage.
        if (source == MessageSource.EXTERNAL_USER) {
            return new MessageExternalUserTextItem(this, context);
        }
        return new MessageInternalUserTextItem(this, context);
    }
}
