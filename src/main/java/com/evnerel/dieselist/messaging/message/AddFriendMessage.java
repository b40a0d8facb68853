/*
 * A Message subtype that holds a friend's user ID, display name, avatar URL and avatar timestamp,
 * admin flag, FCM token, a status number and a room timestamp, mostly through plain getters and
 * setters. toMessageItem picks the list item from the inherited mimeType: exactly "add_friend"
 * gives an AddFriendMessageItem, and any other value gives a ConnectedFriendMessageItem. Both
 * items are built from this object itself, so set its fields before converting.
 */
package com.evnerel.dieselist.messaging.message;

import android.content.Context;

import com.evnerel.dieselist.messaging.message.messageItem.MessageItem;
import com.evnerel.dieselist.messaging.message.messageItem.addfriendItem.AddFriendMessageItem;
import com.evnerel.dieselist.messaging.message.messageItem.addfriendItem.ConnectedFriendMessageItem;

public class AddFriendMessage extends Message {
    String friendUserIdFriend;
    String friendDisplayName;
    String friendAvatarUrl;
    String friendAvatarTimestamp;
    boolean isFriendAdmin;
    public boolean isFriendAdmin() {
        return isFriendAdmin;
    }
    public void setFriendAdmin(boolean friendAdmin) {
        isFriendAdmin = friendAdmin;
    }

    public String getFriendAvatarTimestamp() {
        return friendAvatarTimestamp;
    }
    public void setFriendAvatarTimestamp(String friendAvatarTimestamp) {
        this.friendAvatarTimestamp = friendAvatarTimestamp;
    }

    public String getFriendAvatarUrl() {
        return friendAvatarUrl;
    }
    public void setFriendAvatarUrl(String friendAvatarUrl) {
        this.friendAvatarUrl = friendAvatarUrl;
    }

    public String getFriendDisplayName() {
        return friendDisplayName;
    }
    public void setFriendDisplayName(String friendDisplayName) {
        this.friendDisplayName = friendDisplayName;
    }

    /**
     * The status starts at 0 until setStatus is called; this class does not define what its values
     * mean.
     */
    long status;
    public String getFriendUserIdFriend() {
        return friendUserIdFriend;
    }
    public void setFriendUserIdFriend(String friendUserIdFriend) {
        this.friendUserIdFriend = friendUserIdFriend;
    }
    /**
     * The token is stored here under a private field that is reached only through
     * setFriendFCMtoken and getTokenFCM.
     */
    private String firendsFCM;
    public void setFriendFCMtoken(String FCM) {
        this.firendsFCM = FCM;
    }
    public String getTokenFCM() {
        return firendsFCM;
    }
    public long getStatus() {
        return status;
    }
    public void setStatus(long status) {
        this.status = status;
    }
    /**
     * roomTimestamp has no accessor in this class and is visible only inside the package.
     */
    long roomTimestamp;
    @Override
    public MessageItem toMessageItem(Context context) {
        // Calling equals on the literal means a null mimeType does not throw and simply falls
        // through to the connected-friend item.
        if ("add_friend".equals(mimeType)) {
            return new AddFriendMessageItem(this);
        } else {
            return new ConnectedFriendMessageItem(this);
        }

    }
}
