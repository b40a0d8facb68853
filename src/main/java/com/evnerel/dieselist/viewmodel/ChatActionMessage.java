/*
 * Adds action_key and folder_key to the base map; resourceId starts at 0 and is not written to the
 * map.
 */
package com.evnerel.dieselist.viewmodel;

import java.util.Map;

public class ChatActionMessage extends ChatMessage {
    public String actionKey;
    public String folderKey;
    public long resourceId = 0;

    public ChatActionMessage(String message, long user, long timestamp, String mimeType, String actionKey, String folderKey) {
        super(message, user, timestamp, mimeType);
        this.actionKey = actionKey;
        this.folderKey = folderKey;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> result = super.toMap();
        result.put("action_key", actionKey);
        result.put("folder_key", folderKey);
        return result;
    }
}
