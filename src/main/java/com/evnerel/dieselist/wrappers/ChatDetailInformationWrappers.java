/*
 * Gathers the row types of the room information screen: each wrapper pairs a business object with
 * a view type from DieselistWrapper.WrapperType and a layout, and creates the matching attributes
 * holder, whose update fills the row on every bind. Member rows read their data straight from a
 * Firebase snapshot; button rows read it from a plain value object that also carries the click
 * action.
 */
package com.evnerel.dieselist.wrappers;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.evnerel.dieselist.R;
import com.google.firebase.database.DataSnapshot;
import com.smartnsoft.recyclerview.SmartRecyclerAttributes;
import com.smartnsoft.recyclerview.SmartRecyclerViewWrapper;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * The rows of the room information screen (and of the reactions lists of ChatDetailActivity):
 * a member of the room, and a coloured action button.
 */
public final class ChatDetailInformationWrappers {

  /**
   * A member row, built from the member's chat/users/&lt;id&gt; snapshot: avatar, nickname and
   * whether the member is online.
   */
  public static class MemberDieserWrapper extends SmartRecyclerViewWrapper<DataSnapshot> {

    public MemberDieserWrapper(DataSnapshot businessObject) {
      // The view type is the enum ordinal, which keeps member rows apart from the other row kinds
      // sharing the adapter.
      super(businessObject, DieselistWrapper.WrapperType.MemberDieser.ordinal(), R.layout.chat_detail_information_member_item);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, DataSnapshot businessObject) {
      // The holder finds its child views in its constructor, so each bind reuses them instead of
      // searching the layout again.
      return new MemberDieserAttributes(view);
    }

  }

  public static class MemberDieserAttributes extends SmartRecyclerAttributes<DataSnapshot> {

    private final ImageView avatar;

    private final TextView nickname;

    private final View onlineStatus;

    public MemberDieserAttributes(View view) {
      super(view);
      avatar = view.findViewById(R.id.avatar);
      nickname = view.findViewById(R.id.dieserNickName);
      onlineStatus = view.findViewById(R.id.online_status);
    }

    @Override
    public void update(Activity activity, DataSnapshot businessObject, boolean isSelected) {
      // The avatar, nickname and is_online children are read as String, String and Boolean; a
      // missing child gives a null value.
      final String avatarUrl = (String) businessObject.child("avatar").getValue();
      // A square of the avatarBigSize dimension in pixels, so Glide decodes the image at the size
      // it is shown.
      final int avatarSize = avatar.getResources().getDimensionPixelSize(R.dimen.avatarBigSize);
      final DrawableRequestBuilder<String> request = Glide.with(activity).load(avatarUrl);
      final Object avatarTimestamp = businessObject.child("avatar_timestamp").getValue();
      if (!TextUtils.isEmpty(avatarUrl) && avatarTimestamp != null) {
        // The timestamp changes when the member replaces the avatar behind the same URL, so the
        // cached image is not shown any more.
        request.signature(new StringSignature(avatarTimestamp.toString()));
      }
      request.override(avatarSize, avatarSize)
          .placeholder(R.drawable.ic_placeholder_face)
          .bitmapTransform(new CropCircleTransformation(activity))
          .into(avatar);
      nickname.setText((String) businessObject.child("nickname").getValue());
      // Only a value equal to Boolean.TRUE shows the dot; false, a missing child or a value of
      // another type hides it with GONE, so it takes no space.
      onlineStatus.setVisibility(Boolean.TRUE.equals(businessObject.child("is_online").getValue()) ? View.VISIBLE : View.GONE);
    }

  }

  /**
   * An action button row of the room information screen.
   */
  public static class ChatButtonWrappers extends SmartRecyclerViewWrapper<ChatButtonBusinessWrappers> {

    public ChatButtonWrappers(ChatButtonBusinessWrappers businessObject) {
      super(businessObject, DieselistWrapper.WrapperType.ChatButton.ordinal(), R.layout.chat_detail_information_button_item);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, ChatButtonBusinessWrappers businessObject) {
      return new ChatButtonAttributes(view);
    }

  }

  /**
   * What an action button shows (its label, label colour, icon and background) and what a tap
   * on it does.
   */
  public static class ChatButtonBusinessWrappers {

    /**
     * Resource ids rather than values: text, textColor, icon and background are resolved only when
     * the row is bound.
     */
    @StringRes
    public final int text;

    @ColorRes
    public final int textColor;

    @DrawableRes
    public final int icon;

    @DrawableRes
    public final int background;

    public final View.OnClickListener onClickListener;

    public ChatButtonBusinessWrappers(@StringRes int text, @ColorRes int textColor, @DrawableRes int icon, @DrawableRes int background, View.OnClickListener onClickListener) {
      this.text = text;
      this.textColor = textColor;
      this.icon = icon;
      this.background = background;
      this.onClickListener = onClickListener;
    }

  }

  public static class ChatButtonAttributes extends SmartRecyclerAttributes<ChatButtonBusinessWrappers> {

    private final ImageView icon;

    private final TextView label;

    public ChatButtonAttributes(View view) {
      super(view);
      icon = view.findViewById(R.id.chat_button_icon);
      label = view.findViewById(R.id.chat_button_label);
    }

    @Override
    public void update(Activity activity, ChatButtonBusinessWrappers businessObject, boolean isSelected) {
      // Every field is set on each bind, because a recycled row still holds the background, texts
      // and listener of the button it showed before.
      itemView.setBackgroundResource(businessObject.background);
      icon.setImageResource(businessObject.icon);
      label.setText(businessObject.text);
      // textColor is a colour resource id, so it is resolved into a colour value through the
      // activity before use.
      label.setTextColor(ContextCompat.getColor(activity, businessObject.textColor));
      itemView.setOnClickListener(businessObject.onClickListener);
    }

  }

  private ChatDetailInformationWrappers() {
  }

}
