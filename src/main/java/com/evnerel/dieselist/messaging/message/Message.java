/*
 * Base chat message holding the author, date, room, mime type and reactions as bean properties,
 * each with a plain getter and setter so database nodes can map onto it. Subclasses add their
 * content and override toMessageItem to choose a row. Because it is Serializable, its
 * non-transient fields, including the likes map, are written out when it travels as
 * ViewImageActivity's extra.
 */
package com.evnerel.dieselist.messaging.message;

import android.content.Context;

import com.evnerel.dieselist.messaging.message.messageItem.MessageItem;
import com.evnerel.dieselist.viewmodel.LikeMessage;

import java.io.Serializable;
import java.util.Map;

/**
 * A chat message as the chat fragment shows it: who wrote it, when, in which room, and its reactions.
 * Each kind of message is a subclass that makes its own {@link MessageItem}. A plain Message is what
 * the database gives for a message node (getValue(Message.class)), read for its likes only; it has no
 * row of its own.
 */
public class Message implements Serializable {

    protected String userId;

    /**
     * Picks the row in TextMessage and MediaMessage: EXTERNAL_USER gives an incoming row, and any
     * other value, null included, gives an outgoing one.
     */
    protected MessageSource source;

    protected String avatarUrl;

    protected String displayName;

    protected String initials;

    protected long date;

    /**
     * MessageItem.update compares this with snapshot keys and notified ids, and ignores every
     * notification while it is null.
     */
    protected String messageId;

    protected String roomKey;

    protected String mimeType;

    protected Map<String, LikeMessage> likes;

    /**
     * The row showing this message.
     */
    public MessageItem toMessageItem(Context context) {
        // Every subclass that can be shown must override this, since calling it on a plain Message
        // always throws UnsupportedOperationException.
        throw new UnsupportedOperationException("A plain " + Message.class.getSimpleName() + " has no row");
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public MessageSource getSource() {
        return source;
    }

    public void setSource(MessageSource source) {
        this.source = source;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getInitials() {
        return initials;
    }

    public void setInitials(String initials) {
        this.initials = initials;
    }

    /**
     * In milliseconds since the epoch.
     */
    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getRoomKey() {
        return roomKey;
    }

    public void setRoomKey(String roomKey) {
        this.roomKey = roomKey;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * The reactions, by their database key; null when there is none.
     */
    public Map<String, LikeMessage> getLikes() {
        return likes;
    }

    public void setLikes(Map<String, LikeMessage> likes) {
        this.likes = likes;
    }
}
