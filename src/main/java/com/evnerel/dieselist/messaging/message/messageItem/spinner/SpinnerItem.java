/*
 * A row with no message whose only job is its type, SPINNER, which tells the adapter to show the
 * loading view.
 */
package com.evnerel.dieselist.messaging.message.messageItem.spinner;

import android.app.Activity;

import com.evnerel.dieselist.messaging.message.MessageSource;
import com.evnerel.dieselist.messaging.message.messageItem.MessageItem;
import com.evnerel.dieselist.messaging.message.messageItem.MessageItemType;
import com.evnerel.dieselist.messaging.message.messageItem.MessageViewHolder;

/**
 * The loading row at the top of the list while older messages exist. It has no message.
 */
public class SpinnerItem extends MessageItem {

    public SpinnerItem() {
        super(null);
    }

    /**
     * Nothing to bind: there is no message, and the holder is not kept.
     */
    @Override
    public void buildMessageItem(MessageViewHolder messageViewHolder, Activity activity) {
    }

    @Override
    public MessageItemType getMessageItemType() {
        return MessageItemType.SPINNER;
    }

    @Override
    public MessageSource getMessageSource() {
        return MessageSource.GENERAL;
    }
}
