/*
 * Holds the loading row shown in the message list: it finds the progress bar and tints its
 * indeterminate drawable pink with a multiply filter. Both emoji callbacks are empty because this
 * row has no bubble margin to adjust.
 */
package com.evnerel.dieselist.messaging.message.messageItem.spinner;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ProgressBar;

import com.evnerel.dieselist.R;
import com.evnerel.dieselist.messaging.message.messageItem.MessageViewHolder;
import com.evnerel.dieselist.messaging.utils.CustomSettings;

public class SpinnerViewHolder extends MessageViewHolder
{
    public ProgressBar spinner;
    
    public SpinnerViewHolder(View itemView, CustomSettings customSettings)
    {
        super(itemView, customSettings);
        spinner = (ProgressBar) itemView.findViewById(R.id.loading_bar);
        spinner.getIndeterminateDrawable().setColorFilter(itemView.getResources().getColor(R.color.text_pink), PorterDuff.Mode.MULTIPLY);
    }
    
    @Override
    protected void onDisplayEmoji()
    {
    
    }
    
    @Override
    protected void onHideEmoji()
    {
    
    }
}
