/*
 * Message kind for images and GIFs that carries the URL and pixel size used to draw them, and
 * picks its row by source: the external-user media item for EXTERNAL_USER and the internal-user
 * item otherwise.
 */
package com.evnerel.dieselist.messaging.message;

import android.content.Context;

import com.evnerel.dieselist.messaging.message.messageItem.MessageItem;
import com.evnerel.dieselist.messaging.message.messageItem.externalUser.media.MessageExternalUserMediaItem;
import com.evnerel.dieselist.messaging.message.messageItem.internalUser.media.MessageInternalUserMediaItem;

/**
 * An image or a GIF: its URL (http, gs:// once uploaded, or the sender's local content URI until then)
 * and its size in pixels (0 when unknown). Serializable, as it travels to the full-screen viewer.
 */
public class MediaMessage extends Message {

    private String url;

    private int width;

    private int height;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public MessageItem toMessageItem(Context context) {
        // A null source falls through to the internal-user row, so such a message is shown as
        // outgoing, and the Context is passed to both constructors.
        if (source == MessageSource.EXTERNAL_USER) {
            return new MessageExternalUserMediaItem(this, context);
        }
        return new MessageInternalUserMediaItem(this, context);
    }
}
