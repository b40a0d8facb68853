package com.evnerel.dieselist.messaging.listeners;

import android.net.Uri;

public interface UserSendsMessageListener {
    void onUserSendsTextMessage(String messageText);
    /**
     * Media sends carry their own ID, timestamp and file name alongside the URI.
     */
    void onUserSendsMediaMessage(Uri messageImage, String messageID, String messageTimestamp, String fileName);
}
