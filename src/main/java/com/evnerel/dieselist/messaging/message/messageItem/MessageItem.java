/*
 * Base row of the chat list holding one Message plus per-bind display state. Subclasses fill a
 * MessageViewHolder and override getMessageViewHolder to return the holder they last bound, and
 * update filters notifications by message id before calling bindAgain.
 */
package com.evnerel.dieselist.messaging.message.messageItem;

import android.app.Activity;

import com.evnerel.dieselist.messaging.message.Message;
import com.evnerel.dieselist.messaging.message.MessageSource;
import com.google.firebase.database.DataSnapshot;
import com.smartnsoft.droid4me.log.Logger;
import com.smartnsoft.droid4me.log.LoggerFactory;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * One row of the chat list: binds its {@link Message} into the view holder of its
 * {@link MessageItemType}. It observes the list's observable, which the chat screen notifies with a
 * message key (the message's author was loaded) or a message's snapshot (it changed, e.g. its
 * reactions): the row of that message is bound again.
 */
public abstract class MessageItem implements Observer {

    protected final Logger log = LoggerFactory.getInstance(getClass());

    protected Message message;

    /**
     * Set on each bind.
     */
    protected WeakReference<Activity> activityWeakReference;

    protected boolean isFirstConsecutiveMessageFromSource;

    protected boolean isLastConsecutiveMessageFromSource;

    protected String date;

    protected String avatarUrl;

    protected String initials;

    public MessageItem(Message message) {
        this.message = message;
    }

    public abstract void buildMessageItem(MessageViewHolder messageViewHolder, Activity activity);

    public abstract MessageItemType getMessageItemType();

    public abstract MessageSource getMessageSource();

    /**
     * The holder of the last bind, or null when there is none to bind again.
     */
    protected MessageViewHolder getMessageViewHolder() {
        // The default null makes bindAgain do nothing, so rows that should redraw must override
        // this.
        return null;
    }

    public Message getMessage() {
        return message;
    }

    public void setIsFirstConsecutiveMessageFromSource(boolean isFirstConsecutiveMessageFromSource) {
        this.isFirstConsecutiveMessageFromSource = isFirstConsecutiveMessageFromSource;
    }

    public void setIsLastConsecutiveMessageFromSource(boolean isLastConsecutiveMessageFromSource) {
        this.isLastConsecutiveMessageFromSource = isLastConsecutiveMessageFromSource;
    }

    /**
     * Called when the row's view is recycled.
     */
    public void onViewRecycled() {
    }

    @Override
    public void update(Observable observable, Object data) {
        // Without an id no notification can match, so all are ignored.
        if (message == null || message.getMessageId() == null) {
            return;
        }
        if (data instanceof DataSnapshot && message.getMessageId().equals(((DataSnapshot) data).getKey())) {
            // The snapshot is mapped to a plain Message only to copy its likes, so other changed
            // fields are not taken and a missing node clears the likes.
            final Message stored = ((DataSnapshot) data).getValue(Message.class);
            message.setLikes(stored != null ? stored.getLikes() : null);
            bindAgain();
        } else if (message.getMessageId().equals(data)) {
            bindAgain();
        }
    }

    /**
     * Binds the message again into the holder of the last bind, while that holder still shows this row.
     */
    private void bindAgain() {
        final Activity activity = activityWeakReference != null ? activityWeakReference.get() : null;
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        final MessageViewHolder messageViewHolder = getMessageViewHolder();
        // The identity check skips a holder recycled to another item, which would otherwise show
        // this message in the wrong row.
        if (messageViewHolder != null && messageViewHolder.messageItem == this) {
            buildMessageItem(messageViewHolder, activity);
        }
    }
}
