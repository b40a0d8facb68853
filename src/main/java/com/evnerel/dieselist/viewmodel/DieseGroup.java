/*
 * Holds a named group with its id, a Photo and a superDieserId string, as a serializable bean
 * whose second constructor sets all four fields.
 */
package com.evnerel.dieselist.viewmodel;

import java.io.Serializable;

@SuppressWarnings("unused")
public final class DieseGroup implements Serializable {
    private static final long serialVersionUID = 258780496684914105L;
    public Long id;
    public String name;
    public Photo photo;
    public String superDieserId;

    public DieseGroup() {

    }

    public DieseGroup(Long id, String name, Photo photo, String superDieserId) {
        this.id = id;
        this.name = name;
        this.photo = photo;
        this.superDieserId = superDieserId;
    }
}
