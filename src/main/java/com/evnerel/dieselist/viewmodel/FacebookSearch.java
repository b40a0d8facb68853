/*
 * Maps a JSON search reply made of a data list of id and name entries plus a paging object whose
 * next field holds a string. Unknown keys are ignored at every level.
 */
package com.evnerel.dieselist.viewmodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FacebookSearch implements Serializable {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public class Paging implements Serializable {
        @JsonProperty("next")
        public String next;
    }
    @JsonProperty("paging")
    public FacebookSearch.Paging paging;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ProfileFacebook implements Serializable {
        @JsonProperty("id")
        public String id;

        @JsonProperty("name")
        public String name;
    }
    @JsonProperty("data")
    public List<ProfileFacebook> data = null;
}
