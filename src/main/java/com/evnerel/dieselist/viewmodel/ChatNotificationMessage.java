/*
 * An immutable set of strings for one chat notification. The constructor takes roomKey before
 * mimeType, unlike the field order.
 */
package com.evnerel.dieselist.viewmodel;

import java.io.Serializable;

public class ChatNotificationMessage implements Serializable {

    public final String message;
    public final String author;
    public final String groupName;
    public final String mimeType;
    public final String roomKey;

    public ChatNotificationMessage(String message, String author, String groupName, String roomKey, String mimeType) {
        this.message = message;
        this.author = author;
        this.groupName = groupName;
        this.roomKey = roomKey;
        this.mimeType = mimeType;
    }
}
