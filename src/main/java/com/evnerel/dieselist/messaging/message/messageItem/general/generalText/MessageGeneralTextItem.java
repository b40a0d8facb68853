/*
 * Binds a general text message into its row: the item remembers the holder it was built into and,
 * through the holder's updateView, shows the message with the inherited first and last
 * consecutive-message flags. Its type and source are fixed, so the adapter can choose the row
 * without reading the message.
 */
package com.evnerel.dieselist.messaging.message.messageItem.general.generalText;

import android.app.Activity;

import com.evnerel.dieselist.messaging.message.GeneralTextMessage;
import com.evnerel.dieselist.messaging.message.MessageSource;
import com.evnerel.dieselist.messaging.message.messageItem.MessageItem;
import com.evnerel.dieselist.messaging.message.messageItem.MessageItemType;
import com.evnerel.dieselist.messaging.message.messageItem.MessageViewHolder;

import java.lang.ref.WeakReference;

/**
 * Item for a GeneralTextMessage, bound into a MessageGeneralTextViewHolder.
 */
public class MessageGeneralTextItem extends MessageItem {

    private MessageViewHolder messageViewHolder;

    public MessageGeneralTextItem(GeneralTextMessage message) {
        super(message);
    }

    @Override
    public void buildMessageItem(MessageViewHolder messageViewHolder, Activity activity) {
        // A null message or a holder of another kind leaves the item untouched, so
        // getMessageViewHolder keeps returning whatever holder was stored before, null at first.
        if (message != null && messageViewHolder instanceof MessageGeneralTextViewHolder) {
            this.messageViewHolder = messageViewHolder;
            activityWeakReference = new WeakReference<>(activity);
            messageViewHolder.updateView(activityWeakReference, message, isFirstConsecutiveMessageFromSource, isLastConsecutiveMessageFromSource);
        }
    }

    @Override
    public MessageViewHolder getMessageViewHolder() {
        return messageViewHolder;
    }

    @Override
    public MessageItemType getMessageItemType() {
        return MessageItemType.GENERAL_TEXT;
    }

    @Override
    public MessageSource getMessageSource() {
        return MessageSource.GENERAL;
    }
}
