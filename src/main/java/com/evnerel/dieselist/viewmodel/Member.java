/*
 * Holds one member's state for the Firebase Realtime Database, whose reader drops keys that match
 * no field. toMap turns the state into a map for writes.
 */
package com.evnerel.dieselist.viewmodel;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
@SuppressWarnings("unused")
public class Member implements Serializable {
    public String type;
    public boolean isWriting;
    public long timestamps;
    public long unreadMessage;
    public boolean isAdmin;

    public Member() {
    }

    /**
     * Leaves type null.
     */
    public Member(final boolean isWriting, final long timestamps, final long unreadMessage, final boolean isAdmin) {
        this.isWriting = isWriting;
        this.timestamps = timestamps;
        this.unreadMessage = unreadMessage;
        this.isAdmin = isAdmin;
    }

    /**
     * Builds a map of four entries under snake_case keys, and type is not among them. Marked
     * Exclude to keep it out of Firebase's property mapping.
     */
    @Exclude
    public Map<String, Object> toMap() {
        final HashMap<String, Object> result = new HashMap<>();
        result.put("is_writing", this.isWriting);
        result.put("timestamps", this.timestamps);
        result.put("unread_message", this.unreadMessage);
        result.put("is_admin", this.isAdmin);

        return result;
    }
}
