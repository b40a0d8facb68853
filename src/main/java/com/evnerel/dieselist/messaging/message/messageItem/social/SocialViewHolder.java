/*
 * Binds a social-profile message to a list row. The constructor finds the views once, and
 * updateView fills them on each bind. updateView picks a SocialType by matching the message's mime
 * type, then sets the Facebook click action and tint, the profile URL text, the timestamp, the
 * name, the initials and the font, and loads the profile picture and the sender avatar with Glide.
 * The run flags decide what shows: only the last message of a run carries avatar and time, and
 * only the first carries the name. The emoji callbacks change the bubble's bottom margin.
 */
package com.evnerel.dieselist.messaging.message.messageItem.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evnerel.dieselist.DieselistApplication;
import com.evnerel.dieselist.R;
import com.evnerel.dieselist.messaging.message.Message;
import com.evnerel.dieselist.messaging.message.MessageSource;
import com.evnerel.dieselist.messaging.message.SocialMessage;
import com.evnerel.dieselist.messaging.message.messageItem.MessageViewHolder;
import com.evnerel.dieselist.messaging.utils.CustomSettings;
import com.evnerel.dieselist.messaging.utils.DateUtils;

import java.lang.ref.WeakReference;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class SocialViewHolder extends MessageViewHolder
{
    private final ImageView avatarSocial;
    
    /**
     * Maps each supported network to the mime-type string a SocialMessage carries; toString and
     * getValue both return that string, and updateView matches against toString.
     */
    public enum SocialType
    {
        facebook("facebook_profile"), instagram("instagram_profile"), twitter("twitter_profile");
        
        private final String type;
        
        SocialType(String s)
        {
            type = s;
        }
        
        public String toString()
        {
            return type;
        }
        
        public String getValue()
        {
            return type;
        }
    }
    
    public final ViewGroup actionContainer;
    
    public final ImageView actionPicto;
    
    public final TextView actionTitle;
    
    public final TextView description;
    
    /**
     * updateView relies on every field found here being non-null, so the row layout must contain
     * each of these ids. The timestamp color comes from the shared CustomSettings.
     */
    public SocialViewHolder(View itemView, CustomSettings customSettings)
    {
        super(itemView, customSettings);
        actionContainer = (ViewGroup) itemView.findViewById(R.id.actionContainer);
        messageContainer = (ViewGroup) itemView.findViewById(R.id.messageContainer);
        avatarSocial = (ImageView) itemView.findViewById(fr.evnerel.dieselist.R.id.avatar);
        actionPicto = (ImageView) itemView.findViewById(R.id.actionPicto);
        actionTitle = (TextView) itemView.findViewById(R.id.actionTitle);
        description = (TextView) itemView.findViewById(R.id.description);
        avatar = (ImageView) itemView.findViewById(R.id.message_scout_text_image_view_avatar);
        initials = (TextView) itemView.findViewById(R.id.message_scout_text_text_view_initials);
        timestamp = (TextView) itemView.findViewById(R.id.message_scout_text_text_view_timestamp);
        container = (ViewGroup) itemView.findViewById(R.id.message_scout_text_image_view_avatar_group);
        username = (TextView) itemView.findViewById(R.id.message_scout_text_view_username);
        timestamp.setTextColor(customSettings.timestampColor);
    }
    
    @Override
    protected void onHideEmoji()
    {
        // The cast assumes messageContainer sits in a RelativeLayout; with no emoji the bubble
        // gets a 10dip bottom gap, and onDisplayEmoji widens it to 30dip.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) messageContainer.getLayoutParams();
        layoutParams.bottomMargin = messageContainer.getContext().getResources().getDimensionPixelSize(R.dimen.dimen10dip);
    }
    
    @Override
    protected void onDisplayEmoji()
    {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) messageContainer.getLayoutParams();
        layoutParams.bottomMargin = messageContainer.getContext().getResources().getDimensionPixelSize(R.dimen.dimen30dip);
    }
    
    @Override
    public void updateView(final WeakReference<Activity> activity, final Message message, final boolean isFirstConsecutiveMessageFromSource, final boolean
            isLastConsecutiveMessageFromSource)
    {
        super.updateView(activity, message, isFirstConsecutiveMessageFromSource, isLastConsecutiveMessageFromSource);
        this.activity = activity;
        super.updateView(activity, message, isFirstConsecutiveMessageFromSource, isLastConsecutiveMessageFromSource);
        // Both Glide loads below request a square of this tiny-avatar size.
        int iconSize = avatar.getResources().getDimensionPixelSize(R.dimen.avatarTinySize);
        // 1. Set texts according to type of message
        final SocialMessage socialMessageBusinessObject = (SocialMessage) message;
        // A color of 0 means no tint. Only the facebook branch sets a color and title, so any
        // other type leaves the container untinted and the title null.
        String actionTitleString = null;
        int actionTitleColor = 0;
        // Falls back to facebook when no mime type matches, so a null or unknown mime type still
        // gets the Facebook handling.
        SocialType socialType = SocialType.facebook;
        for (SocialType type : SocialType.values())
        {
            if (type.toString().equals(socialMessageBusinessObject.getMimeType()))
            {
                socialType = type;
                break;
            }
        }
        switch (socialType)
        {
            case facebook:
                actionTitleColor = R.color.com_facebook_button_background_color;
                actionTitleString = socialMessageBusinessObject.getSocialName();
    
                // Tapping anywhere on the row opens the profile for the message's social id.
                itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            // Check if app is installed, if yes show modal facewebmodal dialog
                            activity.get().getPackageManager().getPackageInfo("com.facebook.katana", 0);
                            activity.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + "https://www.facebook.com/" +
                                    socialMessageBusinessObject.getSocialId())));
                        }
                        catch (Exception e)
                        {
                            // Open desktop version
                            activity.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + socialMessageBusinessObject.getSocialId())));
                        }
                    }
                });
                break;
            default:
                break;
        }
        
        
        if (actionTitleColor != 0)
        {
            // The resource id is resolved to a color, and MULTIPLY tints the container's
            // background drawable with it.
            actionContainer.getBackground().setColorFilter(activity.get().getResources().getColor(actionTitleColor), PorterDuff.Mode.MULTIPLY);
        }
        actionTitle.setText(actionTitleString);
        // The description is always the Facebook profile URL built from the social id, whichever
        // type matched.
        description.setText("https://www.facebook.com/" + socialMessageBusinessObject.getSocialId());
        // 2. Set timestamp
        final Activity currentActivity = activity.get();
        // Turns the epoch-millisecond date into a label such as "now" or a clock time; a null
        // label becomes empty text.
        String displayTimestamp = DateUtils.getTimestamp(currentActivity, message.getDate());
        timestamp.setText((displayTimestamp == null) ? "" : displayTimestamp);
        // 3. Set display name
        username.setText((message.getDisplayName() != null) ? message.getDisplayName() : "");
        // 4. Set avatar
        initials.setText((message.getInitials() != null) ? message.getInitials() : "");
        // 5. Fonts
        Typeface typeface = Typeface.createFromAsset(currentActivity.getAssets(), "font/Roboto-Regular.ttf");
        username.setTypeface(typeface);
        timestamp.setTypeface(typeface);
        // 6. Action and avatar Social pictures
        if (activity.get() != null && !activity.get().isDestroyed())
        {
            Glide.with(activity.get())
                    .load(DieselistApplication.getFacebookAvatarUrl(socialMessageBusinessObject.getSocialId()))
                    .override(iconSize, iconSize)
                    .bitmapTransform(new CropCircleTransformation(actionTitle.getContext()))
                    .placeholder(R.drawable.ic_placeholder_face)
                    .into(avatarSocial);
        }
        
        // Avatar taps go to the optional listener in CustomSettings with the sender's user id;
        // with no listener set, a tap does nothing.
        avatar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (customSettings.userClicksAvatarPictureListener != null)
                {
                    customSettings.userClicksAvatarPictureListener.userClicksAvatarPhoto(message.getUserId());
                }
            }
        });
        // Only the last message of an incoming run loads the sender avatar; outgoing rows never
        // load one.
        if (isLastConsecutiveMessageFromSource && message.getSource() == MessageSource.EXTERNAL_USER && activity.get() != null && !activity.get().isDestroyed())
        {
            Glide.with(currentActivity).load(message.getAvatarUrl())
                    .crossFade()
                    .override(iconSize, iconSize)
                    .bitmapTransform(new CropCircleTransformation(currentActivity))
                    .into(avatar);
        }
        // Example: the last message of an incoming run with an empty avatar URL shows the
        // container and the initials, and the avatar stays invisible. A middle message hides all
        // three, with the container INVISIBLE so the bubble keeps its indent.
        avatar.setVisibility((isLastConsecutiveMessageFromSource) && !TextUtils.isEmpty(message.getAvatarUrl()) ? View.VISIBLE : View.INVISIBLE);
        // Leave space for non-existing avatar
        container.setVisibility((isLastConsecutiveMessageFromSource) && message.getSource() == MessageSource.EXTERNAL_USER ? View.VISIBLE : View.INVISIBLE);
        initials.setVisibility((isLastConsecutiveMessageFromSource) && TextUtils.isEmpty(message.getAvatarUrl()) ? View.VISIBLE : View.GONE);
        timestamp.setVisibility(isLastConsecutiveMessageFromSource ? View.VISIBLE : View.GONE);
        // The sender name appears only on the first message of a run.
        username.setVisibility(isFirstConsecutiveMessageFromSource ? View.VISIBLE : View.GONE);
    }
}
