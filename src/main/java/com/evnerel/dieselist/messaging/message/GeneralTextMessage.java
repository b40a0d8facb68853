/*
 * Message kind holding a single text, which it turns into a MessageGeneralTextItem without using
 * the Context.
 */
package com.evnerel.dieselist.messaging.message;

import android.content.Context;

import com.evnerel.dieselist.messaging.message.messageItem.MessageItem;
import com.evnerel.dieselist.messaging.message.messageItem.general.generalText.MessageGeneralTextItem;

/**
 * A line about the room rather than from a user: created, joined, left.
 */
public class GeneralTextMessage extends Message {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public MessageItem toMessageItem(Context context) {
        // The context argument goes unused here, unlike in the user text and media kinds.
        return new MessageGeneralTextItem(this);
    }
}
