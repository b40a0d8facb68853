/*
 * Abstract base for text message rows. On each bind, updateView fills the text, timestamp, name
 * and initials, styles the card bubble, loads the avatar and sets each decoration's visibility
 * from the message's place in a run of consecutive messages from one source. isEmojiSequence
 * chooses between the plain emoji look and the normal bubble. The emoji hooks reset padding and
 * bottom margin using the activity and last-of-run flag that updateView stores first.
 */
package com.evnerel.dieselist.messaging.message.messageItem.master.text;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.evnerel.dieselist.R;
import com.evnerel.dieselist.messaging.message.Message;
import com.evnerel.dieselist.messaging.message.MessageSource;
import com.evnerel.dieselist.messaging.message.TextMessage;
import com.evnerel.dieselist.messaging.message.messageItem.MessageViewHolder;
import com.evnerel.dieselist.messaging.utils.CustomSettings;
import com.evnerel.dieselist.messaging.utils.DateUtils;
import com.vdurmont.emoji.EmojiManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public abstract class MessageTextViewHolder extends MessageViewHolder {

    public ImageView carrot;

    // text message
    public CardView bubble;

    public MessageTextViewHolder(View itemView, CustomSettings customSettings) {
        super(itemView, customSettings);
    }

    @Override
    public void updateView(WeakReference<Activity> activityRef, Message message, boolean isFirstConsecutiveMessageFromSource, boolean isLastConsecutiveMessageFromSource) {
        // Stored before super.updateView so the emoji hooks below read this message's values.
        this.isLastConsecutiveMessageFromSource = isLastConsecutiveMessageFromSource;
        activity = activityRef;
        super.updateView(activityRef, message, isFirstConsecutiveMessageFromSource, isLastConsecutiveMessageFromSource);

        // Must be non-null: it supplies timestamp formatting, the font asset and every dimension
        // used below.
        Activity activity = activityRef.get();
        final String timestampString = DateUtils.getTimestamp(activity, message.getDate());

        // Null text, timestamp, display name and initials are replaced by empty strings before
        // being set.
        String textString = ((TextMessage) message).getText() != null ? ((TextMessage) message).getText() : "";
        String timestampStringObject = timestampString != null ? timestampString : "";

        text.setText(textString);
        timestamp.setText(timestampStringObject);

        username.setText(message.getDisplayName() != null ? message.getDisplayName() : "");
        initials.setText(message.getInitials() != null ? message.getInitials() : "");

        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "font/Roboto-Regular.ttf");
        username.setTypeface(typeface);
        text.setTypeface(typeface);
        timestamp.setTypeface(typeface);

        int dimen8dip = activity.getResources().getDimensionPixelSize(R.dimen.dimen8padding);
        int dimen16dip = activity.getResources().getDimensionPixelSize(R.dimen.dimen16padding);

        // Emoji-only text drops the bubble: the card is transparent with no elevation, and the
        // text is 40dip with no padding. Otherwise the text gets the normal size and 16/8 padding,
        // and the card gets 2dip elevation and the external or local bubble colour from
        // customSettings. messageContainer must be a CardView in every layout this holder serves.
        if(isEmojiSequence(textString)) {
            ((CardView)messageContainer).setCardBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
            ((CardView)messageContainer).setCardElevation(0);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.dimen40dip));
            text.setPadding(0,0,0,0);
        } else {
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.message_text_size));
            ((CardView)messageContainer).setCardElevation(activity.getResources().getDimension(R.dimen.dimen2dip));
            text.setPadding(dimen16dip,dimen8dip,dimen16dip,dimen8dip);
            ((CardView) messageContainer).setCardBackgroundColor(message.getSource() == MessageSource.EXTERNAL_USER ? customSettings.externalBubbleBackgroundColor : customSettings.localBubbleBackgroundColor);
        }

        // Replaced on each bind, so a recycled row reports the user id of the message it now
        // shows. Nothing happens if no avatar listener is set.
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (customSettings.userClicksAvatarPictureListener != null) {
                    customSettings.userClicksAvatarPictureListener.userClicksAvatarPhoto(message.getUserId());
                }
            }
        });

        // Loaded only for the last message of an external user's run and only while the activity
        // is not destroyed. The image is scaled to avatar_size and cropped to a circle.
        if (isLastConsecutiveMessageFromSource && message.getSource() == MessageSource.EXTERNAL_USER) {
            int avatarSize = avatar.getResources().getDimensionPixelSize(R.dimen.avatar_size);
            if(activityRef.get() != null && !activityRef.get().isDestroyed()) {
                Glide.with(activity).load(message.getAvatarUrl()).crossFade().override(avatarSize, avatarSize).bitmapTransform(new CropCircleTransformation(activity)).into(avatar);
            }
        }

        // Take three external messages in a row. The first shows the username and carrot, the
        // middle shows neither, and the last shows the timestamp, the container, and the avatar if
        // it has a URL or the initials if not. INVISIBLE keeps a view's space, GONE frees it.
        username.setVisibility(isFirstConsecutiveMessageFromSource && message.getSource() == MessageSource.EXTERNAL_USER ? View.VISIBLE : View.GONE);
        avatar.setVisibility(isLastConsecutiveMessageFromSource && !TextUtils.isEmpty(message.getAvatarUrl()) ? View.VISIBLE : View.INVISIBLE);
        container.setVisibility(isLastConsecutiveMessageFromSource && message.getSource() == MessageSource.EXTERNAL_USER ? View.VISIBLE : View.INVISIBLE);
        carrot.setVisibility(isFirstConsecutiveMessageFromSource ? View.VISIBLE : View.INVISIBLE);
        initials.setVisibility(isLastConsecutiveMessageFromSource ? !TextUtils.isEmpty(message.getAvatarUrl()) ? View.GONE : View.VISIBLE : View.GONE);
        timestamp.setVisibility(isLastConsecutiveMessageFromSource ? View.VISIBLE : View.GONE);
    }

    // True when the text splits into two-char chunks that are each an emoji
    private boolean isEmojiSequence(String text) {
        // The text is checked in two-char pieces (UTF-16 units, not code points), so an odd length
        // never passes.
        if((text.length() % 2) != 0) {
            return false;
        }
        // i starts at 1, so a piece closes after the 2nd, 4th, 6th char. A four-char text yields
        // chars 0-1 and 2-3, each checked with EmojiManager.isEmoji.
        int i = 1;
        StringBuilder currentBuilder = new StringBuilder();
        List<String> list = new ArrayList<>();
        for(Character character : text.toCharArray()) {
            currentBuilder = currentBuilder.append(character);
            if((i > 0) && ((i % 2) == 0)) {
                list.add(currentBuilder.toString());
                currentBuilder = new StringBuilder();
            }
            i++;
        }
        // An empty string yields no pieces and returns true, so empty text gets the emoji-only
        // styling.
        for(String s : list) {
            if(!EmojiManager.isEmoji(s)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onDisplayEmoji() {
        // The text keeps 16 side and 8 top padding but gets 16 at the bottom. The bottom margin is
        // 25dip for a run's last message and 30dip otherwise.
        int dimen16padding = activity.get().getResources().getDimensionPixelSize(R.dimen.dimen16padding);
        int dimen8padding = activity.get().getResources().getDimensionPixelSize(R.dimen.dimen8padding);

        text.setPadding(dimen16padding,dimen8padding,dimen16padding,dimen16padding);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) messageContainer.getLayoutParams();
        layoutParams.bottomMargin = isLastConsecutiveMessageFromSource ? activity.get().getResources().getDimensionPixelSize(R.dimen.dimen25dip) : activity.get().getResources().getDimensionPixelSize(R.dimen.dimen30dip);
    }

    @Override
    protected void onHideEmoji() {
        // Restores 16/8 padding and a 5dip bottom margin. Both hooks overwrite the padding chosen
        // in updateView, so whichever runs last decides it.
        int dimen8padding = activity.get().getResources().getDimensionPixelSize(R.dimen.dimen8padding);
        int dimen16padding = activity.get().getResources().getDimensionPixelSize(R.dimen.dimen16padding);

        text.setPadding(dimen16padding,dimen8padding,dimen16padding,dimen8padding);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) messageContainer.getLayoutParams();
        layoutParams.bottomMargin = activity.get().getResources().getDimensionPixelSize(R.dimen.dimen5dip);
    }
}
