/*
 * Message kind for a shared profile, holding its network id and name. Like ActionMessage, it
 * always makes a SocialMessageItem without checking the source or using the Context.
 */
package com.evnerel.dieselist.messaging.message;

import android.content.Context;

import com.evnerel.dieselist.messaging.message.messageItem.MessageItem;
import com.evnerel.dieselist.messaging.message.messageItem.social.SocialMessageItem;

/**
 * A shared social profile: its id on the network (the mime type names the network) and its name.
 */
public class SocialMessage extends Message {

    private String socialId;

    private String socialName;

    public String getSocialId() {
        return socialId;
    }

    public void setSocialId(String socialId) {
        this.socialId = socialId;
    }

    public String getSocialName() {
        return socialName;
    }

    public void setSocialName(String socialName) {
        this.socialName = socialName;
    }

    @Override
    public MessageItem toMessageItem(Context context) {
        return new SocialMessageItem(this);
    }
}
