/*
 * Binds a media message row. The constructor points the inherited username field at the media
 * layout's name view. updateView records the message's run position and activity, then hands off
 * to the superclass. The emoji hooks change only the message container's bottom margin, and the
 * media image view is what this holder returns as its GIPHY view.
 */
package com.evnerel.dieselist.messaging.message.messageItem.master.media;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.evnerel.dieselist.R;
import com.evnerel.dieselist.messaging.message.Message;
import com.evnerel.dieselist.messaging.message.messageItem.MessageViewHolder;
import com.evnerel.dieselist.messaging.utils.CustomSettings;
import com.smartnsoft.droid4me.support.v7.widget.SmartAppCompatImageView;

import java.lang.ref.WeakReference;

public class MessageMediaViewHolder extends MessageViewHolder {

    public SmartAppCompatImageView media;

    public MessageMediaViewHolder(View itemView, CustomSettings customSettings) {
        super(itemView, customSettings);
        username = itemView.findViewById(R.id.message_scout_media_text_view_username);
    }

    @Override
    public void updateView(WeakReference<Activity> activityRef, Message message, boolean isFirstConsecutiveMessageFromSource, boolean isLastConsecutiveMessageFromSource) {
        // Stored before super.updateView so that onDisplayEmoji and onHideEmoji, which read both
        // fields, use this message's values.
        this.isLastConsecutiveMessageFromSource = isLastConsecutiveMessageFromSource;
        activity = activityRef;
        super.updateView(activityRef, message, isFirstConsecutiveMessageFromSource, isLastConsecutiveMessageFromSource);
    }

    @Override
    protected View getGiphyView() {
        return media;
    }

    @Override
    protected void onDisplayEmoji() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) messageContainer.getLayoutParams();
        // The last message of a run gets the 20dip resource as its bottom margin, and any earlier
        // one gets 30dip. activity.get() must still return an activity here.
        layoutParams.bottomMargin = isLastConsecutiveMessageFromSource ? activity.get().getResources().getDimensionPixelSize(R.dimen.dimen20dip) : activity.get().getResources().getDimensionPixelSize(R.dimen.dimen30dip);
    }

    @Override
    protected void onHideEmoji() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) messageContainer.getLayoutParams();
        layoutParams.bottomMargin = activity.get().getResources().getDimensionPixelSize(R.dimen.dimen5dip);
    }

    @Override
    protected boolean isGiphyAttributes() {
        // Always true for this holder, whatever message it shows.
        return true;
    }
}
