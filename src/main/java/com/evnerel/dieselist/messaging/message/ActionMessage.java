/*
 * Message kind carrying a folder key, an action key and a resource id, whose row is always an
 * ActionMessageItem.
 */
package com.evnerel.dieselist.messaging.message;

import android.content.Context;

import com.evnerel.dieselist.messaging.message.messageItem.MessageItem;
import com.evnerel.dieselist.messaging.message.messageItem.action.ActionMessageItem;

/**
 * An action shared in the chat (its kind is the mime type): the folder and action it points to, and
 * the id of its resource.
 */
public class ActionMessage extends Message {

    public String folderKey;

    public String actionKey;

    private long resourceId;

    public long getResourceId() {
        return resourceId;
    }

    public void setResourceId(long resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public MessageItem toMessageItem(Context context) {
        // Unlike the text and media kinds, this never checks the source, so one row type serves
        // both sides of the chat.
        return new ActionMessageItem(this);
    }
}
