/*
 * Holds the container into which ReadStatusMessageItem adds one tagged view per user. Both emoji
 * hooks do nothing for this row.
 */
package com.evnerel.dieselist.messaging.message.messageItem.readStatus;

import android.view.View;
import android.view.ViewGroup;

import com.evnerel.dieselist.R;
import com.evnerel.dieselist.messaging.message.messageItem.MessageViewHolder;
import com.evnerel.dieselist.messaging.utils.CustomSettings;

public class ReadStatusViewHolder extends MessageViewHolder {

    public ViewGroup readStatusContainer;

    public ReadStatusViewHolder(View itemView, CustomSettings customSettings) {
        super(itemView, customSettings);
        readStatusContainer = itemView.findViewById(R.id.read_status_container);
    }

    @Override
    protected void onDisplayEmoji() {

    }

    @Override
    protected void onHideEmoji() {

    }
}
