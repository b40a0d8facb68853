/*
 * View holder for a general options row: it exposes the title text and the linear layout meant to
 * hold option views to whatever binds this row.
 */
package com.evnerel.dieselist.messaging.message.messageItem.general.generalOptions;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnerel.dieselist.R;
import com.evnerel.dieselist.messaging.message.messageItem.MessageViewHolder;
import com.evnerel.dieselist.messaging.utils.CustomSettings;

public class MessageGeneralOptionsViewHolder extends MessageViewHolder {

    public LinearLayout optionsLinearLayout;
    public TextView titleTextView;

    public MessageGeneralOptionsViewHolder(View view, CustomSettings customSettings) {

        super(view, customSettings);

        titleTextView = view.findViewById(R.id.message_general_options_text_view);
        optionsLinearLayout = view.findViewById(R.id.message_general_options_options_linear_layout);
    }

    /**
     * Both emoji hooks do nothing, so this row's padding and margins stay the same whether or not
     * emoji are shown.
     */
    @Override
    protected void onDisplayEmoji() {

    }

    @Override
    protected void onHideEmoji() {

    }
}
