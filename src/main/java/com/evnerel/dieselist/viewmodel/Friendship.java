/*
 * Wraps one FriendshipStatus that Jackson reads from the JSON key status.
 */
package com.evnerel.dieselist.viewmodel;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class Friendship implements Serializable {
    public enum FriendshipStatus {
        FRIEND, REQUESTED, TO_CONFIRM, NOT_FRIEND
    }

    /**
     * Final and set once by the constructor; a missing status key leaves it null.
     */
    public final FriendshipStatus friendshipStatus;

    @JsonCreator
    public Friendship(@JsonProperty("status") final FriendshipStatus friendshipStatus) {
        this.friendshipStatus = friendshipStatus;
    }
}
