/*
 * Holds one comment on a diese as a serializable bean: its own id, the id of the diese it belongs
 * to, text, name, date and the Dieser who wrote it.
 */
package com.evnerel.dieselist.viewmodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties
@SuppressWarnings("unused")
public final class DieseComment implements Serializable {
    private static final long serialVersionUID = 1L;
    public Long id;
    public Long dieseId;
    public String comment;
    public String name;
    public Long date;
    public Dieser dieser;

    /**
     * Starts true and neither constructor changes it, so a comment counts as synchronized until
     * code sets it false.
     */
    public boolean isSynchronized = true;

    public DieseComment() {
    }


    public DieseComment(Long id, Long dieseId, String comment, String name, Long date, Dieser dieser) {
        this.id = id;
        this.dieseId = dieseId;
        this.comment = comment;
        this.name = name;
        this.date = date;
        this.dieser = dieser;
    }
}
