/*
 * Wraps a text message for the chat list. buildMessageItem binds it into a text view holder
 * through updateView, passing the run flags the base item holds. getMessageViewHolder returns the
 * last holder that was accepted. The item type depends on whether the message came from an
 * external user.
 */
package com.evnerel.dieselist.messaging.message.messageItem.master.text;

import android.app.Activity;
import android.content.Context;

import com.evnerel.dieselist.messaging.message.MessageSource;
import com.evnerel.dieselist.messaging.message.TextMessage;
import com.evnerel.dieselist.messaging.message.messageItem.MessageItem;
import com.evnerel.dieselist.messaging.message.messageItem.MessageItemType;
import com.evnerel.dieselist.messaging.message.messageItem.MessageViewHolder;

import java.lang.ref.WeakReference;

public class MessageTextItem extends MessageItem {

    private final TextMessage textMessage;
    private String avatarUrl;
    private MessageViewHolder messageViewHolder;
    private Context context;

    public MessageTextItem(TextMessage textMessage, Context context) {
        super(textMessage);
        this.context = context;
        this.textMessage = textMessage;
    }

    @Override
    public void buildMessageItem(MessageViewHolder messageViewHolder, Activity activity) {

        // Anything other than a MessageTextViewHolder, including null, is ignored and leaves the
        // previously bound holder in place.
        if (message != null && messageViewHolder != null && messageViewHolder instanceof MessageTextViewHolder) {
            this.messageViewHolder = messageViewHolder;
            activityWeakReference = new WeakReference<>(activity);
            messageViewHolder.updateView(activityWeakReference, message, isFirstConsecutiveMessageFromSource, isLastConsecutiveMessageFromSource);
        }
    }

    @Override
    public MessageViewHolder getMessageViewHolder() {
        // Null until buildMessageItem has accepted a holder.
        return messageViewHolder;
    }

    @Override
    public MessageItemType getMessageItemType() {
        // EXTERNAL_USER maps to INCOMING_TEXT, and every other source, GENERAL included, maps to
        // OUTGOING_TEXT.
        return message.getSource() == MessageSource.EXTERNAL_USER ? MessageItemType.INCOMING_TEXT : MessageItemType.OUTGOING_TEXT;
    }

    @Override
    public MessageSource getMessageSource() {
        return message.getSource();
    }

}
