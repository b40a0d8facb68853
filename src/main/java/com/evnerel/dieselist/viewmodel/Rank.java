/*
 * Mutable holder linking a dieser and a diese to a numeric rank, together with the dieser and
 * photo objects themselves.
 */
package com.evnerel.dieselist.viewmodel;

public final class Rank {
    private static final long serialVersionUID = 1L;
    public Long id;
    public Long dieserId;
    public Long dieseId;
    public float rank;
    public Dieser dieser;
    public Photo photo;
    /**
     * Leaves every field null or zero so callers can assign the public fields afterwards.
     */
    public Rank() {
        //default
    }
    /**
     * The rank arrives as an int and is widened into the float field, so values built here are
     * whole numbers.
     */
    public Rank(final Long id,
                final Long dieserId,
                final Long dieseId,
                final int rank,
                final Dieser dieser,
                final Photo photo) {
        this.id = id;
        this.dieserId = dieserId;
        this.dieseId = dieseId;
        this.rank = rank;
        this.dieser = dieser;
        this.photo = photo;
    }
}
