package com.evnerel.dieselist.messaging.message.messageItem;

/**
 * Lookups through values[i] map by ordinal, so reordering constants changes each index's meaning.
 */
public enum MessageItemType {
    INCOMING_MEDIA,
    INCOMING_TEXT,
    OUTGOING_MEDIA,
    OUTGOING_TEXT,
    SPINNER,
    GENERAL_TEXT,
    GENERAL_OPTIONS,
    ACTION,
    ADD_FRIEND,
    CONNECTED_FRIEND,
    READ_STATUS,
    INCOMING_SOCIAL,
    OUTGOING_SOCIAL;

    // Cached copy; values() returns a new array on every call
    public static final MessageItemType[] values = MessageItemType.values();
}
