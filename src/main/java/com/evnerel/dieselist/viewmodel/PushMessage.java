/*
 * Jackson-built, immutable push notification payload carrying the sender, message text, extra
 * strings and a PushType that tells which event caused it. The JsonCreator constructor is the only
 * way values are set, so each field is exactly what the JSON held.
 */
package com.evnerel.dieselist.viewmodel;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Unknown JSON fields are skipped instead of failing the whole message.
 */
@JsonIgnoreProperties(ignoreUnknown = true)

public final class PushMessage implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Jackson maps the incoming "type" string to a constant by its exact name.
     */
    public enum PushType {
        DIESE,
        CONFIRMATION,
        DIESE_COMMENT,
        CONFIRM_COMMENT,
        ADD_FRIEND,
        ACCEPT_FRIEND,
        DIESE_REWARD,
        CONFIRM_REWARD,
        DIESE_LIKE,
        PHOTO,
        CONFIRM_LIKE;
    }
    public final Long id;
    public final Long dieserId;
    public final String nickName;
    public final String message;
    public final ArrayList<String> extras;
    public final String rank;
    public final String photoUrl;
    public final Long date;
    public final PushType type;

    /**
     * Jackson calls this constructor because the fields are final and there is no setter; any
     * property absent from the JSON arrives here as null.
     */
    @JsonCreator
    public PushMessage(@JsonProperty("id") final Long id,
                       @JsonProperty("dieserId") final Long dieserId,
                       @JsonProperty("nickName") final String nickName,
                       @JsonProperty("message") final String message,
                       @JsonProperty("extras") final ArrayList<String> extras,
                       @JsonProperty("rank") final String rank,
                       @JsonProperty("photoUrl") final String photoUrl,
                       @JsonProperty("date") final Long date,
                       @JsonProperty("type") final PushType type) {
        this.id = id;
        this.dieserId = dieserId;
        this.nickName = nickName;
        this.message = message;
        this.extras = extras;
        this.rank = rank;
        this.photoUrl = photoUrl;
        this.date = date;
        this.type = type;
    }
}
