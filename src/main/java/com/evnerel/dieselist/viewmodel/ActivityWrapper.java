/*
 * Jackson builds this through the annotated constructor, binding the JSON keys cursor and
 * activities and skipping any other keys, so no setters or no-arg constructor are needed.
 */
package com.evnerel.dieselist.viewmodel;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * The wrapper for {@link List} of {@link com.evnerel.dieselist.viewmodel.Activity}
 * created to handle cursor of elements.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActivityWrapper implements Serializable {

    public String cursor;
    public List<Activity> activities;

    @JsonCreator
    public ActivityWrapper(@JsonProperty("cursor") String cursor,
                           @JsonProperty("activities") List<Activity> activities) {
        this.cursor = cursor;
        this.activities = activities;
    }

}
