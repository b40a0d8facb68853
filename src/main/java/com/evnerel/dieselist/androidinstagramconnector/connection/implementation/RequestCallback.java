package com.evnerel.dieselist.androidinstagramconnector.connection.implementation;

import androidx.annotation.Nullable;

/**
 * This interface should be implemented to retrieve the response of an HTTP request.
 */
public interface RequestCallback {

    /**
     * Contains the response HTTP code and the response body.
     *
     * @param responseCode {@code int} value of response code.
     * @param body         a {@code String} containing the response body.
     */
    void onResponse(int responseCode, @Nullable String body);
}
