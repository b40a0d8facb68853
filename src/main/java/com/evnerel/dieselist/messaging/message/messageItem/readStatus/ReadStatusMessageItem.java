/*
 * Keeps a row of small per-user avatar views for a read-status list entry. buildMessageItem only
 * records the holder and activity. Each observed update carries a user snapshot and an unread
 * count. A count of zero adds that user's view unless it is already present, and a non-zero count
 * removes it. Each view is tagged with the snapshot key, which is how later updates find it.
 */
package com.evnerel.dieselist.messaging.message.messageItem.readStatus;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.evnerel.dieselist.ChatDetailActivity;
import com.evnerel.dieselist.R;
import com.evnerel.dieselist.messaging.message.MessageSource;
import com.evnerel.dieselist.messaging.message.ReadStatusMessage;
import com.evnerel.dieselist.messaging.message.messageItem.MessageItem;
import com.evnerel.dieselist.messaging.message.messageItem.MessageItemType;
import com.evnerel.dieselist.messaging.message.messageItem.MessageViewHolder;
import com.smartnsoft.droid4me.app.Smarted;
import com.smartnsoft.droid4me.log.Logger;
import com.smartnsoft.droid4me.log.LoggerFactory;
import com.vdurmont.emoji.EmojiParser;

import java.lang.ref.WeakReference;
import java.util.Observable;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class ReadStatusMessageItem extends MessageItem {

    public ChildEventListener childEventListener;
    private Logger log = LoggerFactory.getInstance(ReadStatusMessageItem.class);
    private ReadStatusViewHolder readStatusViewHolder;
    private boolean hasBeenShown = false;

    public ReadStatusMessageItem(ReadStatusMessage message) {
        super(message);
    }

    @Override
    public void buildMessageItem(MessageViewHolder messageViewHolder, Activity activity) {
        // The holder must be a ReadStatusViewHolder or the cast throws. No views are built here;
        // they appear only as update delivers snapshots.
        readStatusViewHolder = (ReadStatusViewHolder) messageViewHolder;
        activityWeakReference = new WeakReference<>(activity);
    }

    private void handleReadStatus(Activity activity, DataSnapshot userDataSnapShot, long unreadMessage, ReadStatusViewHolder readStatusViewHolder) {
        // The snapshot key identifies the user and becomes the tag of that user's view.
        String dieserId = userDataSnapShot.getKey();

        // Remove the user's read status view while messages are unread, otherwise add it once
        if (unreadMessage != 0) {
            // Only the first child with this tag is removed. Its index is captured because the
            // removal runs later on the UI thread.
            for (int i = 0; i < readStatusViewHolder.readStatusContainer.getChildCount(); i++) {
                if (dieserId.equals(readStatusViewHolder.readStatusContainer.getChildAt(i).getTag())) {
                    final int finalIndex = i;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            readStatusViewHolder.readStatusContainer.removeViewAt(finalIndex);
                        }
                    });
                    return;
                }
            }
        } else {
            boolean isAlreadyAdded = false;
            for (int i = 0; i < readStatusViewHolder.readStatusContainer.getChildCount(); i++) {
                if (dieserId.equals(readStatusViewHolder.readStatusContainer.getChildAt(i).getTag())) {
                    isAlreadyAdded = true;
                }
            }

            if (!isAlreadyAdded) {
                computeReadStatusView(dieserId, userDataSnapShot, activity, readStatusViewHolder);
            }
        }

    }

    private void computeReadStatusView(String dieserId, DataSnapshot dataSnapshot, Activity activity, ReadStatusViewHolder readStatusViewHolder) {
        hasBeenShown = true;

        // Inflated without a parent, so its layout params come from the addView call below.
        final View readStatusView = LayoutInflater.from(activity).inflate(R.layout.read_status_item, null);

        ImageView avatar = readStatusView.findViewById(R.id.message_read_status_text_image_view_avatar);
        TextView initials = readStatusView.findViewById(R.id.message_read_status_text_text_view_initials);

        ((Smarted)activity).getHandler().post(new Runnable() {
            @Override
            public void run() {
                if(!activity.isDestroyed()) {
                    // The avatar, name and initials are written onto the item's shared message, so
                    // they hold the last processed user's values and are read back for this view.
                    message.setAvatarUrl((String) dataSnapshot.child("avatar").getValue());
                    String nickname = (String) dataSnapshot.child("nickname").getValue();

                    if (!TextUtils.isEmpty(nickname)) {
                        message.setDisplayName(nickname);
                        // Initials are the first char left after stripping emojis, e.g. "Ann"
                        // gives "A". An emoji-only nickname sets the name but not the initials,
                        // and an empty one changes neither.
                        String strippedNickname = EmojiParser.removeAllEmojis(nickname);
                        if (!strippedNickname.isEmpty()) {
                            message.setInitials(String.valueOf(strippedNickname.charAt(0)));
                        }
                    }

                    initials.setText(message.getInitials() != null ? message.getInitials() : "");

                    int avatarSize = avatar.getResources().getDimensionPixelSize(R.dimen.avatar_very_tiny_size);
                    Glide.with(activity).load(message.getAvatarUrl()).override(avatarSize, avatarSize).bitmapTransform(new CropCircleTransformation(activity)).into(avatar);

                    // A non-empty avatar URL shows the image and hides the initials. Otherwise the
                    // avatar stays INVISIBLE and the initials are shown.
                    avatar.setVisibility(!TextUtils.isEmpty(message.getAvatarUrl()) ? View.VISIBLE : View.INVISIBLE);
                    initials.setVisibility(!TextUtils.isEmpty(message.getAvatarUrl()) ? View.GONE : View.VISIBLE);

                    // The tag is set before adding so later scans find this view. Views are
                    // appended last and centred vertically.
                    readStatusView.setTag(dieserId);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.CENTER_VERTICAL;
                    readStatusViewHolder.readStatusContainer.addView(readStatusView, readStatusViewHolder.readStatusContainer.getChildCount(), layoutParams);
                }
            }
        });
    }

    @Override
    public void update(Observable o, Object data) {
        // Other payloads are ignored, as are updates that arrive before buildMessageItem or after
        // the activity is gone.
        if (data instanceof ChatDetailActivity.ReadStatusBusinessObject) {

            ChatDetailActivity.ReadStatusBusinessObject businessObject = (ChatDetailActivity.ReadStatusBusinessObject) data;

            if (readStatusViewHolder != null && activityWeakReference != null && activityWeakReference.get() != null) {
                handleReadStatus(activityWeakReference.get(), businessObject.userDataSnapShot, businessObject.unreadMessage, readStatusViewHolder);
            }
        }
    }

    @Override
    public MessageItemType getMessageItemType() {
        return MessageItemType.READ_STATUS;
    }

    @Override
    public MessageSource getMessageSource() {
        // Always GENERAL, whatever the wrapped message holds.
        return MessageSource.GENERAL;
    }
}
