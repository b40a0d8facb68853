package com.evnerel.dieselist.androidinstagramconnector.connection.models;

/**
 * Why an Instagram connection failed, handed to {@link com.evnerel.dieselist.androidinstagramconnector.connection.implementation.InstagramListener#onError(ConnectionError)}.
 */
public final class ConnectionError {
}
