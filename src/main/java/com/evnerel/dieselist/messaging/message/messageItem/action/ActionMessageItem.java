/*
 * Renders a message as an action row. buildMessageItem keeps the view holder and a weak reference
 * to the activity, then passes the ActionMessage and the first/last-consecutive flags to
 * ActionViewHolder.updateView, which does all the drawing. The item always reports the ACTION type
 * and the GENERAL source.
 */
package com.evnerel.dieselist.messaging.message.messageItem.action;

import android.app.Activity;

import com.evnerel.dieselist.messaging.message.ActionMessage;
import com.evnerel.dieselist.messaging.message.Message;
import com.evnerel.dieselist.messaging.message.MessageSource;
import com.evnerel.dieselist.messaging.message.messageItem.MessageItem;
import com.evnerel.dieselist.messaging.message.messageItem.MessageItemType;
import com.evnerel.dieselist.messaging.message.messageItem.MessageViewHolder;

import java.lang.ref.WeakReference;

public final class ActionMessageItem extends MessageItem
{

    /**
     * Set only by buildMessageItem, so getMessageViewHolder returns null until the item has been
     * built once.
     */
    private ActionViewHolder actionViewHolder;

    public ActionMessageItem(Message message)
    {
        super(message);
    }

    @Override
    public void buildMessageItem(MessageViewHolder messageViewHolder, Activity activity)
    {
        this.actionViewHolder = ((ActionViewHolder) messageViewHolder);
        this.activityWeakReference = new WeakReference<>(activity);
        actionViewHolder.updateView(activityWeakReference, (ActionMessage) message, isFirstConsecutiveMessageFromSource, isLastConsecutiveMessageFromSource);
    }

    @Override
    public MessageItemType getMessageItemType()
    {
        return MessageItemType.ACTION;
    }

    @Override
    public MessageSource getMessageSource()
    {
        return MessageSource.GENERAL;
    }

    @Override
    public MessageViewHolder getMessageViewHolder() {
        return this.actionViewHolder;
    }
}
