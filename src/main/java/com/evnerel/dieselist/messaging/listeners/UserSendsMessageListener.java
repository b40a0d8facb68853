package com.evnerel.dieselist.messaging.listeners;

import android.net.Uri;

public interface UserSendsMessageListener {
    void onUserSendsTextMessage(String messageText);
    /**
     * Media sends carry the picture's width, height and MIME type alongside the URI.
     */
    void onUserSendsMediaMessage(Uri uri, String width, String height, String mimeType);
}
