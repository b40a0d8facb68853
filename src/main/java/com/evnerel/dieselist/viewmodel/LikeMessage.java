/*
 * Carries one like event for the Firebase Realtime Database, which takes its stored names from the
 * PropertyName tags. toMap builds the same three entries by hand for writes.
 */
package com.evnerel.dieselist.viewmodel;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class LikeMessage implements Serializable {
    @PropertyName("timestamp")
    public long timestamp;

    @PropertyName("dieser_id")
    public long userId;

    @PropertyName("type")
    public Diese.LikeType likeType;

    public LikeMessage() {
    }

    public LikeMessage(final long timestamp, final long userId, final Diese.LikeType likeType) {
        this.timestamp = timestamp;
        this.userId = userId;
        this.likeType = likeType;
    }

    /**
     * Marked Exclude to keep it out of Firebase's property mapping. Its keys match the
     * PropertyName tags, and a null likeType throws NullPointerException here.
     */
    @Exclude
    public Map<String, Object> toMap() {
        final HashMap<String, Object> result = new HashMap<>();
        result.put("timestamp", this.timestamp);
        result.put("type", this.likeType.toString());
        result.put("dieser_id", this.userId);

        return result;
    }
}
