/*
 * Chat room record that has two serialized forms: Jackson names from the JsonProperty annotations,
 * and a snake_case map from toMap for database writes. Both use the same nine keys; key carries
 * neither and is filled in separately.
 */
package com.evnerel.dieselist.viewmodel;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Database entries with properties that have no matching field are read without error.
 */
@IgnoreExtraProperties
public final class Room implements Serializable {

    @JsonProperty("name")
    public String name;

    @JsonProperty("creation_date")
    public long creationDate;

    @JsonProperty("timestamp")
    public long timestamp;

    @JsonProperty("last_message")
    public String lastMessage;

    @JsonProperty("last_user")
    public long lastUser;

    @JsonProperty("type")
    public String type;

    @JsonProperty("avatar")
    public String avatar;

    @JsonProperty("avatar_timestamp")
    public long avatarTimestamp;

    @JsonProperty("mime_type")
    public String mimeType;

    /**
     * Has no JsonProperty and is left out of toMap, so it is never written back with the room.
     */
    public String key;

    /**
     * The database mapper needs this empty constructor to create a Room before it sets the fields.
     */
    public Room() {
    }

    public Room(String name,
                long creationDate,
                long timestamp,
                String lastMessage,
                long lastUser,
                String type,
                String avatar,
                long avatarTimestamp,
                String mimeType) {
        this.name = name;
        this.creationDate = creationDate;
        this.timestamp = timestamp;
        this.lastMessage = lastMessage;
        this.lastUser = lastUser;
        this.type = type;
        this.avatar = avatar;
        this.avatarTimestamp = avatarTimestamp;
        this.mimeType = mimeType;
    }

    /**
     * Excluded so the database mapper does not treat the method as a property of the room.
     */
    @Exclude
    public Map<String, Object> toMap() {
        // Keys match the JsonProperty names, e.g. creationDate is stored as "creation_date", so
        // both forms agree.
        HashMap<String, Object> result = new HashMap<>();
        result.put("name", name);
        result.put("creation_date", creationDate);
        result.put("timestamp", timestamp);
        result.put("last_message", lastMessage);
        result.put("last_user", lastUser);
        result.put("type", type);
        result.put("avatar", avatar);
        result.put("avatar_timestamp", avatarTimestamp);
        result.put("mime_type", mimeType);
        return result;
    }

}
