/*
 * Bundles a diese with the rank and badge extras it earned, plus the push type that announced the
 * reward.
 */
package com.evnerel.dieselist.viewmodel;

import java.io.Serializable;

public class Reward implements Serializable {
    public Diese diese;
    public Extras.Extra rank;
    public Extras.Extra badge;
    public PushMessage.PushType pushType;
    public Reward(final Diese diese,
                  final Extras.Extra rank,
                  final Extras.Extra badge,
                  final PushMessage.PushType pushType){
        this.diese = diese;
        this.rank = rank;
        this.badge = badge;
        this.pushType = pushType;
    }

}
