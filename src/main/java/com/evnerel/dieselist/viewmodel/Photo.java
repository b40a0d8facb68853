/*
 * Plain serializable holder for one photo's identifiers, storage key, link, position, owner and
 * image update time.
 */
package com.evnerel.dieselist.viewmodel;

import java.io.Serializable;

public final class Photo implements Serializable {

    private static final long serialVersionUID = -579255137114064058L;

    public Long id;
    public String blobKey;
    public String type;
    public String link;
    public int order;
    public Long ownerId;
    public long imageLastUpdate;

}
