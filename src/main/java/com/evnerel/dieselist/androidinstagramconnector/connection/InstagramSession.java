package com.evnerel.dieselist.androidinstagramconnector.connection;

/**
 * An established Instagram connection, handed to {@link com.evnerel.dieselist.androidinstagramconnector.connection.implementation.InstagramListener#onConnect(InstagramSession)}.
 */
public final class InstagramSession {
}
