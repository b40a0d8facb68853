/*
 * Shows a general text row: an avatar image or initials beside a line of text. updateView stores
 * the activity reference and last-message flag, delegates to the base binder, then loads the
 * avatar through Glide as a circle-cropped tiny image and picks avatar or initials by whether a
 * URL exists. The emoji hooks read resources through the stored activity, so they rely on
 * updateView having run first.
 */
package com.evnerel.dieselist.messaging.message.messageItem.general.generalText;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evnerel.dieselist.R;
import com.evnerel.dieselist.messaging.message.GeneralTextMessage;
import com.evnerel.dieselist.messaging.message.Message;
import com.evnerel.dieselist.messaging.message.messageItem.MessageViewHolder;
import com.evnerel.dieselist.messaging.utils.CustomSettings;

import java.lang.ref.WeakReference;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class MessageGeneralTextViewHolder extends MessageViewHolder {

    public TextView messageTextView;

    public MessageGeneralTextViewHolder(View view, CustomSettings customSettings) {

        super(view, customSettings);

        messageTextView = view.findViewById(R.id.message_general_text_text_view);
        // The text takes the configured timestamp colour, set once when the holder is created.
        messageTextView.setTextColor(customSettings.timestampColor);
        avatar = view.findViewById(R.id.message_general_text_image_view_avatar);
        initials = view.findViewById(R.id.message_general_text_text_view_initials);
        container = view.findViewById(R.id.message_general_text_image_view_avatar_group);
    }

    @Override
    public void updateView(WeakReference<Activity> weakActivity, Message inMessage, boolean isFirstConsecutiveMessageFromSource, boolean isLastConsecutiveMessageFromSource) {

        this.isLastConsecutiveMessageFromSource = isLastConsecutiveMessageFromSource;

        // onDisplayEmoji and onHideEmoji call activity.get(), so this reference must be stored
        // before either hook runs.
        activity = weakActivity;

        super.updateView(weakActivity, inMessage, isFirstConsecutiveMessageFromSource, isLastConsecutiveMessageFromSource);

        // Null initials are shown as an empty string.
        initials.setText(inMessage.getInitials() != null ? inMessage.getInitials() : "");

        // Tiny avatar size in pixels; override asks Glide for an image at that square size before
        // the circle crop is applied.
        int avatarSize = avatar.getResources().getDimensionPixelSize(R.dimen.avatar_tiny_size);

        // The load is started even when the URL is empty; the visibility lines below then hide the
        // avatar.
        Glide.with(activity.get())
                .load(inMessage.getAvatarUrl())
                .override(avatarSize, avatarSize)
                .bitmapTransform(new CropCircleTransformation(activity.get()))
                .into(avatar);

        // Exactly one of avatar or initials is shown: with a non-empty URL the avatar is visible
        // and initials are gone; with a null or empty URL the avatar is invisible but keeps its
        // space while initials appear.
        avatar.setVisibility(!TextUtils.isEmpty(inMessage.getAvatarUrl()) ? View.VISIBLE : View.INVISIBLE);
        initials.setVisibility(!TextUtils.isEmpty(inMessage.getAvatarUrl()) ? View.GONE : View.VISIBLE);

        // The caller must pass a GeneralTextMessage here; any other Message type makes this cast
        // throw ClassCastException.
        GeneralTextMessage message = (GeneralTextMessage) inMessage;

        messageTextView.setText(message.getText());
    }

    @Override
    protected void onDisplayEmoji() {

        // Showing emoji raises the bottom padding to the 20dip dimension and the container's
        // bottom margin to the 30dip dimension, while the other three sides stay at 10dip.
        int bottomPadding = activity.get().getResources().getDimensionPixelSize(R.dimen.dimen20dip);
        int topPadding = activity.get().getResources().getDimensionPixelSize(R.dimen.dimen10dip);
        int rightPadding = activity.get().getResources().getDimensionPixelSize(R.dimen.dimen10dip);
        int leftPadding = activity.get().getResources().getDimensionPixelSize(R.dimen.dimen10dip);

        container.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);

        // The cast requires messageContainer to sit inside a RelativeLayout; the bottom margin is
        // written into its existing params object.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) messageContainer.getLayoutParams();
        params.bottomMargin = activity.get().getResources().getDimensionPixelSize(R.dimen.dimen30dip);
    }

    @Override
    protected void onHideEmoji() {

        // Hiding emoji sets every padding side and the bottom margin back to the 10dip dimension,
        // reversing the larger values from onDisplayEmoji.
        int bottomPadding = activity.get().getResources().getDimensionPixelSize(R.dimen.dimen10dip);
        int topPadding = activity.get().getResources().getDimensionPixelSize(R.dimen.dimen10dip);
        int rightPadding = activity.get().getResources().getDimensionPixelSize(R.dimen.dimen10dip);
        int leftPadding = activity.get().getResources().getDimensionPixelSize(R.dimen.dimen10dip);

        container.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) messageContainer.getLayoutParams();
        params.bottomMargin = activity.get().getResources().getDimensionPixelSize(R.dimen.dimen10dip);
    }
}
