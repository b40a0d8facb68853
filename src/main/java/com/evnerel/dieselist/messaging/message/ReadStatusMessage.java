/*
 * A Message that carries a Firebase DatabaseReference to members, set in the constructor and
 * replaceable later. toMessageItem wraps this message in a ReadStatusMessageItem, which can read
 * the reference through getMembers.
 */
package com.evnerel.dieselist.messaging.message;

import android.content.Context;

import com.google.firebase.database.DatabaseReference;
import com.evnerel.dieselist.messaging.message.messageItem.MessageItem;
import com.evnerel.dieselist.messaging.message.messageItem.readStatus.ReadStatusMessageItem;

public class ReadStatusMessage extends Message {
    private DatabaseReference members;
    public ReadStatusMessage(DatabaseReference members) {
        this.members = members;
    }

    /**
     * The context is ignored, and each call builds a new item.
     */
    @Override
    public MessageItem toMessageItem(Context context) {
        return new ReadStatusMessageItem(this);
    }

    public DatabaseReference getMembers() {
        return members;
    }

    public void setMembers(DatabaseReference members) {
        this.members = members;
    }
}
