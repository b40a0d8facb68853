/*
 * Holds one geocoded address as public mutable fields: integer coordinates, a formatted address
 * line, the address split into country, state, town, zip code and street-line parts, accuracy and
 * radius integers, and a map link string.
 */
package com.evnerel.dieselist.viewmodel;

import java.io.Serializable;

@SuppressWarnings("CanBeFinal")
public class GeocodedAddress implements Serializable {

    private static final long serialVersionUID = 1L;

    public Integer latitudeE6;
    public Integer longitudeE6;
    public String formattedAddress;
    public String attribute0Country;
    public String attribute1State;
    public String attribute2Town;
    public String attribute3ZipCode;
    public String attribute4Line;
    public Integer accuraccy;
    public Integer radius;
    public String urlGoogleMap;

    public GeocodedAddress() {
    }

    /**
     * The radiuds argument fills the radius field. With the no-arg constructor every field stays
     * null until set, since all of them are reference types.
     */
    public GeocodedAddress(Integer latitudeE6, Integer longitudeE6, String formattedAddress, String attribute0Country, String attribute1State, String attribute2Town, String attribute3ZipCode, String attribute4Line, Integer accuraccy, Integer radiuds, String urlGoogleMap) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
        this.formattedAddress = formattedAddress;
        this.attribute0Country = attribute0Country;
        this.attribute1State = attribute1State;
        this.attribute2Town = attribute2Town;
        this.attribute3ZipCode = attribute3ZipCode;
        this.attribute4Line = attribute4Line;
        this.accuraccy = accuraccy;
        this.radius = radiuds;
        this.urlGoogleMap = urlGoogleMap;
    }


    public String getFormattedAddress() {
        return formattedAddress;
    }
}
