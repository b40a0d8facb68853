/*
 * Chat user record read by the database mapper through its public fields and written back through
 * toMap. toMap covers only avatar, avatar time, online flag, nickname and timestamp, so rooms,
 * snapChatExternalId and id never appear in that map.
 */
package com.evnerel.dieselist.viewmodel;

import com.google.firebase.database.Exclude;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class User implements Serializable {

    public String avatar;
    public long avatarTimestamp;
    public boolean isOnline;
    public String nickname;
    public long timestamp;
    /**
     * Set of room keys mapped to flags; toMap does not write it.
     */
    public Map<String, Boolean> rooms;
    public String snapChatExternalId;

    /**
     * Kept outside toMap, so it is not saved with the other fields.
     */
    public String id;

    public User() {
    }

    public User(String avatar,
         long avatarTimestamp,
         boolean isOnline,
         String nickname,
         long timestamp) {
        this.avatar = avatar;
        this.avatarTimestamp = avatarTimestamp;
        this.isOnline = isOnline;
        this.nickname = nickname;
        this.timestamp = timestamp;
    }

    /**
     * Uses snake_case keys such as "is_online" that differ from the camelCase field names.
     */
    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("avatar", avatar);
        map.put("avatar_timestamp", avatarTimestamp);
        map.put("is_online", isOnline);
        map.put("nickname", nickname);
        map.put("timestamp", timestamp);
        return map;
    }
}
