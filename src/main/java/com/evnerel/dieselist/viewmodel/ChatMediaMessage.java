/*
 * Keeps width and height as strings and adds them under the same names to the base map; the empty
 * constructor lets Firebase create instances when reading.
 */
package com.evnerel.dieselist.viewmodel;

import com.google.firebase.database.Exclude;

import java.util.Map;

public final class ChatMediaMessage extends ChatMessage {
    public String width;
    public String height;

    public ChatMediaMessage() {
    }

    public ChatMediaMessage(String message, long user, long timestamp, String mimeType, String width, String height) {
        super(message, user, timestamp, mimeType);
        this.width = width;
        this.height = height;
    }

    @Override
    @Exclude
    public Map<String, Object> toMap() {
        Map<String, Object> result = super.toMap();
        result.put("width", width);
        result.put("height", height);
        return result;
    }
}
