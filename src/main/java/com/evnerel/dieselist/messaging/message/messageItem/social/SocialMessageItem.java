/*
 * Wraps a social-profile message as a list item: buildMessageItem keeps the given holder as a
 * SocialViewHolder and a weak reference to the activity, then hands the message and its
 * first/last-in-run flags to the holder's updateView. The item type splits on the message source,
 * so incoming and outgoing social messages get separate view types.
 */
package com.evnerel.dieselist.messaging.message.messageItem.social;

import android.app.Activity;

import com.evnerel.dieselist.messaging.message.Message;
import com.evnerel.dieselist.messaging.message.MessageSource;
import com.evnerel.dieselist.messaging.message.messageItem.MessageItem;
import com.evnerel.dieselist.messaging.message.messageItem.MessageItemType;
import com.evnerel.dieselist.messaging.message.messageItem.MessageViewHolder;

import java.lang.ref.WeakReference;

public class SocialMessageItem extends MessageItem
{
    private SocialViewHolder socialViewHolder;
    
    public SocialMessageItem(Message message)
    {
        super(message);
    }
    
    @Override
    public void buildMessageItem(MessageViewHolder viewHolder, Activity activity)
    {
        // The cast requires a holder created for a social item type; any other holder throws
        // ClassCastException here.
        socialViewHolder = (SocialViewHolder) viewHolder;
        activityWeakReference = new WeakReference<Activity>(activity);
        socialViewHolder.updateView(activityWeakReference, message, isFirstConsecutiveMessageFromSource, isLastConsecutiveMessageFromSource);
    }
    
    @Override
    public MessageItemType getMessageItemType()
    {
        // Only EXTERNAL_USER counts as incoming; every other source maps to OUTGOING_SOCIAL.
        if (message.getSource() == MessageSource.EXTERNAL_USER)
        {
            return MessageItemType.INCOMING_SOCIAL;
        }
        else
        {
            return MessageItemType.OUTGOING_SOCIAL;
        }
    }
    
    @Override
    public MessageSource getMessageSource()
    {
        return message.getSource();
    }
    
    @Override
    public MessageViewHolder getMessageViewHolder()
    {
        return socialViewHolder;
    }
}
