/*
 * Shares a profile by social id and name, which are added under social_id and name to the base
 * map; the empty constructor lets Firebase create instances.
 */
package com.evnerel.dieselist.viewmodel;

import com.google.firebase.database.Exclude;

import java.util.Map;

public class ChatShareProfileMessage extends ChatMessage {
    public String socialId;
    public String name;

    public ChatShareProfileMessage() {
    }

    public ChatShareProfileMessage(String message, long user, long timestamp, String mimeType, String socialId, String name) {
        super(message, user, timestamp, mimeType);
        this.socialId = socialId;
        this.name = name;
    }

    @Override
    @Exclude
    public Map<String, Object> toMap() {
        Map<String, Object> result = super.toMap();
        result.put("social_id", socialId);
        result.put("name", name);
        return result;
    }
}
