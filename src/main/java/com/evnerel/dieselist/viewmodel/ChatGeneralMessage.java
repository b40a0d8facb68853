/*
 * Adds generalAction under general_action to the base map keys; the empty constructor lets
 * Firebase's database mapper create instances when reading.
 */
package com.evnerel.dieselist.viewmodel;

import com.google.firebase.database.Exclude;

import java.util.Map;

public final class ChatGeneralMessage extends ChatMessage {
    public String generalAction;

    public ChatGeneralMessage() {
    }

    public ChatGeneralMessage(String message, long user, long timestamp, String mimeType, String generalAction) {
        super(message, user, timestamp, mimeType);
        this.generalAction = generalAction;
    }

    @Override
    @Exclude
    public Map<String, Object> toMap() {
        Map<String, Object> result = super.toMap();
        result.put("general_action", generalAction);
        return result;
    }
}
