/*
 * Single-method callback used to ask for more messages to be loaded.
 */
package com.evnerel.dieselist.messaging.listeners;

public interface LoadMoreMessagesListener {
    void loadMoreMessages();
}
