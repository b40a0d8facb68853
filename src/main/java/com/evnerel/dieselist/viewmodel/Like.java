/*
 * Records one like as an immutable object built by Jackson: the Dieser who gave it, the diese and
 * confirmation ids it points to, and its date.
 */
package com.evnerel.dieselist.viewmodel;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties
@SuppressWarnings("unused")
public final class Like implements Serializable {
    private static final long serialVersionUID = 1L;
    public final Long id;
    public final Dieser dieser;
    public final Long dieseId;
    public final Long confirmationId;
    public final Long date;

    @JsonCreator
    public Like(@JsonProperty("id") Long id, @JsonProperty("dieser") Dieser dieser, @JsonProperty("diese") Long dieseId, @JsonProperty("confirmation") Long confirmationId, @JsonProperty("date") Long date) {
        this.id = id;
        this.dieser = dieser;
        this.dieseId = dieseId;
        this.confirmationId = confirmationId;
        this.date = date;
    }

}
