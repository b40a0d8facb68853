/*
 * A Message with no state of its own whose item is always a new SpinnerItem, built with no
 * reference back to the message.
 */
package com.evnerel.dieselist.messaging.message;

import android.content.Context;

import com.evnerel.dieselist.messaging.message.messageItem.MessageItem;
import com.evnerel.dieselist.messaging.message.messageItem.spinner.SpinnerItem;

public class SpinnerMessage extends Message {
    @Override
    public MessageItem toMessageItem(Context context) {
        return new SpinnerItem();
    }
}
