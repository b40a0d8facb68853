/*
 * A data message for the FCM legacy HTTP API, made only through its builder: the builder gathers
 * tokens, data entries and an optional time to live, and build copies them into an immutable
 * Message. toJson then lays them out as the JSON object the API expects. For example, tokens a and
 * b with addData("k", 1) then addData("k", 2) give registration_ids [a, b] and data {k=2}, with no
 * time_to_live.
 */
package com.evnerel.dieselist.fcm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A data message for the FCM legacy HTTP API: the registration tokens it goes to, its data entries
 * and its time to live in seconds. Built with {@link MessageBuilder}.
 */
public final class Message {

    private final List<String> registrationIds;

    private final Map<String, Object> data;

    private final Long timeToLive;

    private Message(List<String> registrationIds, Map<String, Object> data, Long timeToLive) {
        // Copied and wrapped, so later builder changes never reach a built message and getData
        // cannot be modified.
        this.registrationIds = Collections.unmodifiableList(new ArrayList<>(registrationIds));
        this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
        this.timeToLive = timeToLive;
    }

    public Map<String, Object> getData() {
        return data;
    }

    /**
     * The JSON object the API takes: registration_ids, data and, when set, time_to_live.
     */
    Map<String, Object> toJson() {
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("registration_ids", registrationIds);
        json.put("data", data);
        // Left out when null, so the API's own default applies.
        if (timeToLive != null) {
            json.put("time_to_live", timeToLive);
        }
        return json;
    }

    public static final class MessageBuilder {

        private final List<String> registrationIds = new ArrayList<>();

        private final Map<String, Object> data = new LinkedHashMap<>();

        private Long timeToLive;

        public MessageBuilder addRegistrationToken(String registrationToken) {
            registrationIds.add(registrationToken);
            return this;
        }

        public MessageBuilder addRegistrationToken(List<String> registrationTokens) {
            registrationIds.addAll(registrationTokens);
            return this;
        }

        /**
         * The value is a String, a number, a boolean or null; it is sent as its JSON value.
         */
        public MessageBuilder addData(String key, Object value) {
            // A repeated key replaces the earlier value; the LinkedHashMap keeps the first
            // insertion order.
            data.put(key, value);
            return this;
        }

        /**
         * In seconds.
         */
        public MessageBuilder timeToLive(Long timeToLive) {
            this.timeToLive = timeToLive;
            return this;
        }

        public Message build() {
            // The builder keeps its lists, so calling build again returns a message that also
            // contains entries added in between.
            return new Message(registrationIds, data, timeToLive);
        }
    }
}
