package com.evnerel.dieselist.androidinstagramconnector.connection.implementation;

import com.evnerel.dieselist.androidinstagramconnector.connection.InstagramSession;
import com.evnerel.dieselist.androidinstagramconnector.connection.models.ConnectionError;

/**
 * Callback for an Instagram connection. See
 * {@link #onConnect(InstagramSession)} and {@link #onError(ConnectionError)} for details.
 */
public interface InstagramListener {

    /**
     * Receives the established session when connecting succeeds.
     */
    void onConnect(InstagramSession session);
    /**
     * Receives the reason when connecting fails.
     */
    void onError(ConnectionError error);
}
