/*
 * A chat message with text, a sender id, a timestamp and a MIME type. toMap builds a new HashMap
 * with snake_case keys such as mime_type, and each subclass extends it by calling super and adding
 * its own keys. It is marked @Exclude for Firebase's object mapping.
 */
package com.evnerel.dieselist.viewmodel;

import com.google.firebase.database.Exclude;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ChatMessage implements Serializable {
    public String message;
    public long timestamp;
    public String mimeType;
    public long user;

    public ChatMessage() {
    }

    public ChatMessage(String message, long user, long timestamp, String mimeType) {
        this.message = message;
        this.user = user;
        this.timestamp = timestamp;
        this.mimeType = mimeType;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("timestamp", timestamp);
        result.put("user", user);
        result.put("message", message);
        result.put("mime_type", mimeType);
        return result;
    }
}
