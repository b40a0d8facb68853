/*
 * Describes the link between two Dieser accounts as an immutable object that Jackson builds from
 * the id, areFriends, guest and host keys.
 */
package com.evnerel.dieselist.viewmodel;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.evnerel.dieselist.deserializer.FriendshipsDeserializer;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Friendships implements Serializable {

    public final long id;
    public final boolean areFriends;
    /**
     * guest and host are built by FriendshipsDeserializer rather than by the default Dieser
     * mapping, so that deserializer, not Dieser's annotations, decides what JSON these two keys
     * accept.
     */
    @JsonDeserialize(using = FriendshipsDeserializer.class)
    public final Dieser guest;
    @JsonDeserialize(using = FriendshipsDeserializer.class)
    public final Dieser host;

    @JsonCreator
    public Friendships(@JsonProperty("id") final long id,
                       @JsonProperty("areFriends") final boolean areFriends,
                       @JsonProperty("guest") final Dieser guest,
                       @JsonProperty("host") final Dieser host) {
        this.id = id;
        this.areFriends = areFriends;
        this.guest = guest;
        this.host = host;
    }
}
