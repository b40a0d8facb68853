/*
 * A Jackson-mapped, Java-serializable record of one activity entry, linking two Dieser references,
 * a Diese, a Confirmation, a comment, a time in milliseconds and a PushMessage.PushType.
 */
package com.evnerel.dieselist.viewmodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Activity implements Serializable {
    public Long id;
    public Dieser dieser;
    public Dieser owner;
    public Diese diese;
    public Confirmation confirmation;
    public DieseComment comment;
    public Long dateInMillisecond;
    public PushMessage.PushType type;

    public Activity() {
    }

    /**
     * owner comes last here rather than in field order, so callers must pass it after type.
     */
    public Activity(Long id, Dieser dieser, Diese diese, Confirmation confirmation, DieseComment comment, Long dateInMillisecond, PushMessage.PushType type, final Dieser owner) {
        this.id = id;
        this.dieser = dieser;
        this.owner = owner;
        this.diese = diese;
        this.confirmation = confirmation;
        this.comment = comment;
        this.dateInMillisecond = dateInMillisecond;
        this.type = type;
    }
}
