/*
 * A vertical LinearLayout that sits inside a CollapsingToolbarLayout within an AppBarLayout and
 * animates its child views as the app bar scrolls. When attached, it finds its children by the
 * resource ids that init read from XML, then registers an AppBarLayout offset listener. Each
 * offset becomes a collapse progress from 0 to 1, which is passed to updateViews. On each pass
 * updateViews records every child's first nonzero X and Y as a start point, shrinks the avatar and
 * four action views, slides the avatar toward the toolbar inset, pulls the action views onto it
 * while progress is under 0.4, and shifts the content, title and subtitle left and down. Setters
 * change a size or offset and redraw at the stored ratio, and the listener is removed on detach.
 */
package com.evnerel.dieselist.widget;

import android.annotation.TargetApi;
import android.os.Build;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import me.henrytao.smoothappbarlayout.R;

public class ChatDetailSmoothCollapsingToolbarLayout extends LinearLayout {
  private Context mContext;

  /**
   * Static and mutable, so turning it on enables logging for every instance; while false, log
   * skips String.format entirely.
   */
  public static boolean DEBUG = false;

  /**
   * Receives the same 0-to-1 progress that drives the animation, at the end of every updateViews
   * pass, including the passes the setters trigger.
   */
  public interface OnOffsetChangedListener {
    void onOffsetChanged(float progress);
  }

  /** Listener registered on the parent AppBarLayout. */
  protected AppBarLayout.OnOffsetChangedListener mOnAppBarLayoutOffsetChangedListener;

  /** The holder of view references. */
  protected AppBarLayout vAppBarLayout;

  /**
   * Its Y is set to half the scrolled distance in onOffsetChanged, so it lags behind the rest of
   * the header; it stays null when imageBackgroundId is absent.
   */
  private View imageBackground;

  protected CollapsingToolbarLayout vCollapsingToolbarLayout;
  protected Toolbar vToolbar;
  protected View avatar;
  protected View content;
  protected View contentSubTitle;
  protected View contentTitle;
  private View map;
  private View diese;
  private View confirm;
  private View badge;

  private int startImageBackgroundY;

  protected OnOffsetChangedListener mOnOffsetChangedListener;
  /**
   * Resource ids read from XML in init; 0 is the getResourceId default for an unset attribute, and
   * initViews skips the lookup in that case.
   */
  protected int mAvatarId;
  protected int contentId;
  protected int contentSubTitleId;
  protected int contentTitleId;
  private int mapId;
  private int dieseId;
  private int badgeId;
  private int confirmId;
  protected int imageBackgroundId;

  /** Sizes. */
  protected float mCollapsedAvatarSize;

  protected float mCollapsedTitleTextSize;
  protected float mCollapsedSubTitleTextSize;

  protected float mCollapsedOffsetX;
  protected float mCollapsedOffsetY;

  protected float mExpandedTitleTextSize;
  protected float mExpandedSubtitleTextSize;

  protected float mExpandedAvatarSize;
  protected float mExpandedOffsetX;

  protected float mExpandedOffsetY;
  /** The current collapse ratio, from 0 (expanded) to 1 (collapsed) */
  protected float mCurrentRatio;

  /**
   * Avatar horizontal centre, captured once as its X plus half the expanded avatar size; 0 doubles
   * as the "not captured yet" marker, so it waits until the avatar has a nonzero X.
   */
  private int mStartXPosition;
  /**
   * Collapsed target centre for the avatar: the action bar content inset plus half the collapsed
   * avatar size.
   */
  private int mFinalXPosition;
  /**
   * Starting X of each animated child, captured by updateViews the first time the condition there
   * holds and then kept for the life of the view.
   */
  private int mStartXPositionMap;
  private int mStartXPositionDiese;
  private int mStartXPositionBadge;
  private int mStartXPositionConfirm;
  private int mStartXPositionContent;
  private int mStartXPositionTitle;
  private int mStartXPositionSubTitle;

  /**
   * Avatar's first nonzero Y, which is the base that translationYScale is added to.
   */
  private int mStartYPosition;
  private int mFinalYPosition;

  private int mStartHeight;
  /**
   * Starting Y of each child, captured like the X values, once the view reports a nonzero Y.
   */
  private int mStartYPositionMap;
  private int mStartYPositionDiese;
  private int mStartYPositionBadge;
  private int mStartYPositionContent;
  private int mStartYPositionTitle;
  private int mStartYPositionSubTitle;
  private int mStartYPositionConfirm;

  /**
   * Left edge that content, title and subtitle slide toward: the inset plus the full collapsed
   * avatar size, so the text lands right of the shrunken avatar.
   */
  private float mFinalTitleXPosition;

  /**
   * When false, onOffsetChanged returns before touching anything, so the views stay where the last
   * update left them.
   */
  private boolean isAnimationEnabled = true;

  public ChatDetailSmoothCollapsingToolbarLayout(final Context context) {
    super(context);

    // init reads attributes through getContext(), so assigning mContext afterwards is enough;
    // mContext is first needed in maybeInitProperties during a later update.
    init(null);

    mContext = context;
  }

  public ChatDetailSmoothCollapsingToolbarLayout(
      final Context context, final AttributeSet attrs) {
    super(context, attrs);

    init(attrs);
    mContext = context;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public ChatDetailSmoothCollapsingToolbarLayout(
      final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    init(attrs);
    mContext = context;
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public ChatDetailSmoothCollapsingToolbarLayout(
      final Context context,
      final AttributeSet attrs,
      final int defStyleAttr,
      final int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);

    init(attrs);
    mContext = context;
  }

  /**
   * Formatting happens only when DEBUG is set, so the per-frame calls cost little more than the
   * varargs array otherwise.
   */
  private static void log(final String message, final Object... args) {
    if (DEBUG) {
      Log.d("debug", String.format(message, args));
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    // Views are looked up before the listener is registered, so the first offset callback already
    // finds them.
    initViews();

    // In the layout editor no listener is registered, so scrolling never drives the animation
    // there.
    if (!isInEditMode()) {
      mOnAppBarLayoutOffsetChangedListener =
          new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(
                final AppBarLayout appBarLayout, final int verticalOffset) {
              ChatDetailSmoothCollapsingToolbarLayout.this.onOffsetChanged(
                  appBarLayout, verticalOffset);
            }
          };

      // getAppBarLayout throws IllegalStateException unless the parent is a
      // CollapsingToolbarLayout whose own parent is an AppBarLayout.
      getAppBarLayout().addOnOffsetChangedListener(mOnAppBarLayoutOffsetChangedListener);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    // Null when the view was attached in edit mode, where no listener was registered.
    if (mOnAppBarLayoutOffsetChangedListener != null) {
      getAppBarLayout().removeOnOffsetChangedListener(mOnAppBarLayoutOffsetChangedListener);
    }

    super.onDetachedFromWindow();
  }

  /**
   * Each setter stores its value and reruns updateViews at mCurrentRatio, so the change shows
   * without a scroll; positions already cached by maybeInitProperties, such as mFinalXPosition,
   * are not recomputed.
   */
  public void setCollapsedAvatarSize(final float collapsedAvatarSize) {
    mCollapsedAvatarSize = collapsedAvatarSize;

    updateViews();
  }

  public void setCollapsedOffsetX(final float collapsedOffsetX) {
    mCollapsedOffsetX = collapsedOffsetX;

    updateViews();
  }

  public void setCollapsedOffsetY(final float collapsedOffsetY) {
    mCollapsedOffsetY = collapsedOffsetY;

    updateViews();
  }

  public void setCollapsedSubTitleTextSize(final float collapsedSubTitleTextSize) {
    mCollapsedSubTitleTextSize = collapsedSubTitleTextSize;

    updateViews();
  }

  public void setCollapsedTitleTextSize(final float collapsedTitleTextSize) {
    mCollapsedTitleTextSize = collapsedTitleTextSize;

    updateViews();
  }

  public void setExpandedAvatarSize(final float expandedAvatarSize) {
    mExpandedAvatarSize = expandedAvatarSize;

    updateViews();
  }

  public void setExpandedOffsetX(final float expandedOffsetX) {
    mExpandedOffsetX = expandedOffsetX;

    updateViews();
  }

  public void setExpandedOffsetY(final float expandedOffsetY) {
    mExpandedOffsetY = expandedOffsetY;

    updateViews();
  }

  public void setExpandedSubtitleTextSize(final float expandedSubtitleTextSize) {
    mExpandedSubtitleTextSize = expandedSubtitleTextSize;

    updateViews();
  }

  public void setExpandedTitleTextSize(final float expandedTitleTextSize) {
    mExpandedTitleTextSize = expandedTitleTextSize;

    updateViews();
  }

  /**
   * Only one listener is held; a new one replaces the old, and null stops the notifications.
   */
  public void setOnOffsetChangedListener(
      final OnOffsetChangedListener onOffsetChangedListener) {
    mOnOffsetChangedListener = onOffsetChangedListener;
  }

  /**
   * Resolved lazily and cached; the first call must happen while the view is nested as required,
   * otherwise it throws, and the cached reference is kept after detach.
   */
  protected AppBarLayout getAppBarLayout() {
    if (vAppBarLayout == null) {
      if (getParent() instanceof CollapsingToolbarLayout
          && getParent().getParent() instanceof AppBarLayout) {
        vAppBarLayout = (AppBarLayout) getParent().getParent();
      } else {
        throw new IllegalStateException(
            "Must be inside a CollapsingToolbarLayout and AppBarLayout");
      }
    }

    return vAppBarLayout;
  }

  /**
   * Same lazy caching, but this method checks only the direct parent.
   */
  protected CollapsingToolbarLayout getCollapsingToolbarLayout() {
    if (vCollapsingToolbarLayout == null) {
      if (getParent() instanceof CollapsingToolbarLayout) {
        vCollapsingToolbarLayout = (CollapsingToolbarLayout) getParent();
      } else {
        throw new IllegalStateException("Must be inside a CollapsingToolbarLayout");
      }
    }

    return vCollapsingToolbarLayout;
  }

  /**
   * Scans this view's siblings for the first Toolbar and caches it; it returns null when there is
   * none, and the next call scans again.
   */
  protected Toolbar getToolbar() {
    if (vToolbar == null) {
      final ViewGroup parent = (ViewGroup) getParent();
      final int count = parent.getChildCount();

      for (int i = 0; i < count; i++) {
        final View v = parent.getChildAt(i);

        if (v instanceof Toolbar) {
          vToolbar = (Toolbar) v;
          break;
        }
      }
    }

    return vToolbar;
  }

  /**
   * Forces vertical stacking and reads sizes and ids from the SmoothCollapsingToolbarLayout
   * styleable. Unset sizes default to -1, which keeps isAvatarSizeEnabled false, while unset
   * offsets and ids default to 0.
   */
  protected void init(final AttributeSet attrs) {
    setOrientation(LinearLayout.VERTICAL);

    final TypedArray ta =
        getContext()
            .getTheme()
            .obtainStyledAttributes(
                attrs, R.styleable.SmoothCollapsingToolbarLayout, 0, 0);

    try {
      mCollapsedOffsetX = ta.getDimension(R.styleable.SmoothCollapsingToolbarLayout_sctl_collapsed_offsetX, 0);
      mCollapsedOffsetY = ta.getDimension(R.styleable.SmoothCollapsingToolbarLayout_sctl_collapsed_offsetY, 0);
      mCollapsedAvatarSize = ta.getDimension(R.styleable.SmoothCollapsingToolbarLayout_sctl_collapsed_avatarSize, -1);
      mCollapsedTitleTextSize = ta.getDimension(R.styleable.SmoothCollapsingToolbarLayout_sctl_collapsed_titleTextSize, -1);
      mCollapsedSubTitleTextSize = ta.getDimension(R.styleable.SmoothCollapsingToolbarLayout_sctl_collapsed_subtitleTextSize, -1);
      mExpandedOffsetX = ta.getDimension(R.styleable.SmoothCollapsingToolbarLayout_sctl_expanded_offsetX, 0);
      mExpandedOffsetY = ta.getDimension(R.styleable.SmoothCollapsingToolbarLayout_sctl_expanded_offsetY, 0);
      mExpandedAvatarSize = ta.getDimension(R.styleable.SmoothCollapsingToolbarLayout_sctl_expanded_avatarSize, -1);
      mExpandedTitleTextSize = ta.getDimension(R.styleable.SmoothCollapsingToolbarLayout_sctl_expanded_titleTextSize, -1);
      mExpandedSubtitleTextSize = ta.getDimension(R.styleable.SmoothCollapsingToolbarLayout_sctl_expanded_subtitleTextSize, -1);

      mAvatarId = ta.getResourceId(R.styleable.SmoothCollapsingToolbarLayout_sctl_avatar_id, 0);
      dieseId = ta.getResourceId(R.styleable.SmoothCollapsingToolbarLayout_sctl_diese_id, 0);
      confirmId = ta.getResourceId(R.styleable.SmoothCollapsingToolbarLayout_sctl_confirm_id, 0);
      badgeId = ta.getResourceId(R.styleable.SmoothCollapsingToolbarLayout_sctl_badge_id, 0);
      mapId = ta.getResourceId(R.styleable.SmoothCollapsingToolbarLayout_sctl_map_id, 0);
      contentId = ta.getResourceId(R.styleable.SmoothCollapsingToolbarLayout_sctl_content_id, 0);
      contentTitleId = ta.getResourceId(R.styleable.SmoothCollapsingToolbarLayout_sctl_content_title_id, 0);
      contentSubTitleId = ta.getResourceId(R.styleable.SmoothCollapsingToolbarLayout_sctl_content_subtitle_id, 0);
      imageBackgroundId = ta.getResourceId(R.styleable.SmoothCollapsingToolbarLayout_sctl_imageBackground_id, 0);
    } finally {
      // Recycled in finally so the TypedArray is returned even if a read throws.
      ta.recycle();
    }
  }

  protected void initViews() {
    // Runs before the lookups below, so on the first attach avatar is still null: the animation
    // block is skipped and only the progress listener hears the current ratio. This call also
    // reaches getAppBarLayout, which throws if the nesting is wrong.
    updateViews();

    // findViewById searches only this layout and its descendants, so each referenced view must be
    // declared inside it.
    if (mAvatarId > 0) {
      avatar = findViewById(mAvatarId);
    }
    if (contentId > 0) {
      content = findViewById(contentId);
    }
    if (contentSubTitleId > 0) {
      contentSubTitle = findViewById(contentSubTitleId);
    }
    if (contentTitleId > 0) {
      contentTitle = findViewById(contentTitleId);
    }
    if (mapId > 0) {
      map = findViewById(mapId);
    }
    if (dieseId > 0) {
      diese = findViewById(dieseId);
    }
    if (badgeId > 0) {
      badge = findViewById(badgeId);
    }
    if (confirmId > 0) {
      confirm = findViewById(confirmId);
    }
    if (imageBackgroundId > 0) {
      imageBackground = findViewById(imageBackgroundId);
    }
  }

  /**
   * Gates the whole animation block in updateViews, not just sizing: both avatar sizes must be set
   * positive in XML (the -1 defaults fail) and the avatar view must have been found.
   */
  protected boolean isAvatarSizeEnabled() {
    return avatar != null && mCollapsedAvatarSize > 0 && mExpandedAvatarSize > 0;
  }

  protected void onOffsetChanged(final AppBarLayout appBarLayout, final int offset) {
    if (!isAnimationEnabled) {
      return;
    }

    // Calculate the animation percentage using the scroll offset
    final int scrollRange =
        getAppBarLayout().getMeasuredHeight() - getAppBarLayout().getMinimumHeight();

    if (imageBackground != null) {
      // The offset is 0 when expanded and grows negative as the bar collapses, so offset -200 puts
      // the background at Y 100.
      imageBackground.setY(-offset * 0.5f);
    }

    // Example: offset -216 over a 432 range gives 0.5; Math.min caps the result at 1 should the
    // offset exceed the range.
    final float progress = Math.min(Math.abs(offset) * 1.0f / scrollRange, 1);

    updateViews(progress);

    log("test onOffsetChanged collapsing | %d | %f", offset, progress);
  }

  /**
   * Fills the avatar's start and end points once each, with 0 meaning unset. The start values wait
   * for a nonzero position, since before layout X and Y read 0. mFinalYPosition takes the bottom
   * of appBarLayout at the first call.
   */
  private void maybeInitProperties(View view, View appBarLayout) {
    if (mStartYPosition == 0 && view.getY() != 0) {
      mStartYPosition = (int) view.getY();
    }
    if (mStartXPosition == 0 && view.getX() != 0) {
      // Stores the centre rather than the left edge: a 120 px expanded avatar at X 48 gives 48 +
      // 60 = 108.
      mStartXPosition = (int) (view.getX() + mExpandedAvatarSize / 2);
    }

    if (mFinalYPosition == 0) {
      mFinalYPosition = appBarLayout.getBottom();
    }
    if (mFinalXPosition == 0) {
      // Example: a 16 px inset and a 40 px collapsed avatar give 16 + 20 = 36.
      mFinalXPosition =
          mContext.getResources()
                  .getDimensionPixelOffset(
                      com.evnerel.dieselist.R.dimen.abc_action_bar_content_inset_material)
              + (int) (mCollapsedAvatarSize / 2);
    }
    if (mFinalTitleXPosition == 0) {
      // Uses the whole collapsed size rather than half, so in the same example the text edge is 16
      // + 40 = 56.
      mFinalTitleXPosition =
          mContext.getResources()
                  .getDimensionPixelOffset(
                      com.evnerel.dieselist.R.dimen.abc_action_bar_content_inset_material)
              + mCollapsedAvatarSize;
    }
  }

  /**
   * Reapplies the last progress; used by initViews and by every setter.
   */
  protected void updateViews() {
    updateViews(mCurrentRatio);
  }

  /**
   * If min exceeds max, min wins, because Math.max is applied last.
   */
  public static float clamp(final float v, final float min, final float max) {
    return Math.max(min, Math.min(max, v));
  }

  protected void updateViews(final float progress) {
    // Stored first so that later setter calls redraw at this same point.
    mCurrentRatio = progress;

    final int currentAppBarHeight = getAppBarLayout().getMeasuredHeight();

    final int currentHeight = getMeasuredHeight();
    if (isAvatarSizeEnabled()) {

      if (startImageBackgroundY == 0) {
        final float y = imageBackground.getY();
      }

      // Each start value is taken the first time the view reports a nonzero coordinate, i.e. after
      // layout, and is never refreshed. Once the avatar check passes, map, diese, confirm, badge,
      // content, title and subtitle are all dereferenced here, so they must exist.
      if (mStartYPositionMap == 0 && map.getY() != 0) {
        mStartYPositionMap = (int) map.getY();
      }
      if (mStartYPositionDiese == 0 && diese.getY() != 0) {

        mStartYPositionDiese = (int) diese.getY();
      }
      if (mStartYPositionConfirm == 0 && confirm.getY() != 0) {
        mStartYPositionConfirm = (int) confirm.getY();
      }
      if (mStartYPositionBadge == 0 && badge.getY() != 0) {
        mStartYPositionBadge = (int) badge.getY();
      }

      // Title, subtitle and content also need a nonzero height, so a view that has been placed but
      // not yet measured is skipped.
      if (mStartYPositionTitle == 0
          && contentTitle.getY() != 0
          && contentTitle.getHeight() != 0) {

        mStartYPositionTitle = (int) contentTitle.getY();
      }
      if (mStartYPositionSubTitle == 0
          && contentSubTitle.getY() != 0
          && contentSubTitle.getHeight() != 0) {
        mStartYPositionSubTitle = (int) contentSubTitle.getY();
      }
      if (mStartYPositionContent == 0 && content.getY() != 0 && content.getHeight() != 0) {
        mStartYPositionContent = (int) content.getY();
      }

      if (mStartXPositionMap == 0 && map.getX() != 0) {
        mStartXPositionMap = (int) map.getX();
      }
      if (mStartXPositionDiese == 0 && diese.getX() != 0) {

        mStartXPositionDiese = (int) diese.getX();
      }
      if (mStartXPositionConfirm == 0 && confirm.getX() != 0) {
        mStartXPositionConfirm = (int) confirm.getX();
      }
      if (mStartXPositionBadge == 0 && badge.getX() != 0) {
        mStartXPositionBadge = (int) badge.getX();
      }

      // All three X starts wait for the subtitle to be wider than 200 px, so they are captured on
      // the same pass.
      if (mStartXPositionTitle == 0 && contentSubTitle.getWidth() > 200) {
        mStartXPositionTitle = (int) contentTitle.getX();
      }
      if (mStartXPositionSubTitle == 0 && contentSubTitle.getWidth() > 200) {
        mStartXPositionSubTitle = (int) contentSubTitle.getX();
      }
      if (mStartXPositionContent == 0 && contentSubTitle.getWidth() > 200) {
        mStartXPositionContent = (int) content.getX();
      }

      // At full collapse the avatar scales to 0.6 and the four action views to 0.5.
      scaleXY_little(progress, avatar);
      scaleXY(progress, map);
      scaleXY(progress, diese);
      scaleXY(progress, confirm);
      scaleXY(progress, badge);

      maybeInitProperties(avatar, getAppBarLayout());

      final int yPosition = startImageBackgroundY;

      // Nothing is translated until both avatar start coordinates are known; before that, scaling
      // is the only change.
      if (mStartXPosition != 0 && mStartYPosition != 0) {
        // Moves the avatar to the end of the child order so it draws over the action views that
        // slide onto it.
        avatar.bringToFront();
        // With tension 0 the anticipate curve t²((tension+1)t − tension) reduces to t³, so motion
        // starts slowly: progress 0.5 yields 0.125.
        final AnticipateInterpolator anticipate = new AnticipateInterpolator(0.0f);

        // At full collapse the avatar has moved down by the app bar's bottom plus half its minimum
        // height, less a fraction of the avatar's own height.
        final float translationYScale =
            (-(avatar.getHeight() / 5.8f)
                        + (getAppBarLayout().getBottom()
                            + getAppBarLayout().getMinimumHeight() / 2f))
                    * (anticipate.getInterpolation(progress));
        // Eased distance between the start and final centres, plus half the width to turn a centre
        // back into a left edge. Example: start 108, final 36, width 120, progress 1 gives 72 + 60
        // = 132, so X is −24 and the 0.6-scaled avatar centres at 36.
        final float translationXScale =
            (mStartXPosition - mFinalXPosition) * anticipate.getInterpolation(progress)
                + avatar.getWidth() / 2;

        avatar.setX(mStartXPosition - translationXScale);
        avatar.setY(mStartYPosition + translationYScale);

        // Tension 2 gives t²(3t − 2), which is negative below t = 2/3 (−0.125 at 0.5), so the
        // buttons first drift away from the avatar and then converge on it.
        final AnticipateInterpolator anticipateActionButtons =
            new AnticipateInterpolator(
                2f); // modifier pour que ca revienne plus vite (par ex a 0.15 le réglage)

        // The buttons move only during the first 40% of the collapse and only once all four start
        // X values are known; otherwise they are hidden.
        if (mStartXPositionDiese != 0
            && mStartXPositionConfirm != 0
            && mStartXPositionMap != 0
            && mStartXPositionBadge != 0
            && progress < 0.4f) {
          diese.setVisibility(View.VISIBLE);
          confirm.setVisibility(View.VISIBLE);
          map.setVisibility(View.VISIBLE);
          badge.setVisibility(View.VISIBLE);
          // Rescales 0–0.4 to 0–1 so the buttons finish their path by progress 0.4. Example:
          // progress 0.2 gives 0.5.
          final float progressBis = progress / 0.4f;

          // Each target reads the avatar's X after it was moved above, so the buttons track its
          // current left edge plus half the diese width.
          final float translationXScaleDiese =
              (avatar.getX() + diese.getWidth() / 2 - mStartXPositionDiese)
                  * anticipateActionButtons.getInterpolation(progressBis);

          diese.setX(mStartXPositionDiese + translationXScaleDiese);

          final float translationXScaleConfirm =
              (avatar.getX() + diese.getWidth() / 2 - mStartXPositionConfirm)
                  * anticipateActionButtons.getInterpolation(progressBis);
          confirm.setX(mStartXPositionConfirm + translationXScaleConfirm);

          final float translationXScaleMap =
              (avatar.getX() + diese.getWidth() / 2 - mStartXPositionMap)
                  * anticipateActionButtons.getInterpolation(progressBis);
          map.setX(mStartXPositionMap + translationXScaleMap);

          final float translationXScaleBadge =
              (avatar.getX() + diese.getWidth() / 2 - mStartXPositionBadge)
                  * anticipateActionButtons.getInterpolation(progressBis);

          badge.setX(mStartXPositionBadge + translationXScaleBadge);

          // Only map and badge move vertically; diese and confirm keep their Y and are just scaled
          // and slid sideways.
          final float translationYScaleMap =
              (avatar.getY() + diese.getHeight() / 2 - mStartYPositionMap)
                  * anticipateActionButtons.getInterpolation(progressBis);
          map.setY(mStartYPositionMap + translationYScaleMap);

          final float translationYScaleBadge =
              (avatar.getY() + diese.getHeight() / 2 - mStartYPositionMap)
                  * anticipateActionButtons.getInterpolation(progressBis);
          badge.setY(mStartYPositionBadge + translationYScaleBadge);

        } else {
          diese.setVisibility(View.INVISIBLE);
          confirm.setVisibility(View.INVISIBLE);
          map.setVisibility(View.INVISIBLE);
          badge.setVisibility(View.INVISIBLE);
        }

        // Content block animation
        if (mStartXPositionContent != 0) {

          // At full collapse content ends at mFinalTitleXPosition and 5dip lower, both following
          // the cubic curve.
          final float translationXScaleContent =
              (mStartXPositionContent - mFinalTitleXPosition)
                  * (anticipate.getInterpolation(progress));
          final float translationYScaleContent =
              getResources().getDimensionPixelOffset(com.evnerel.dieselist.R.dimen.dimen5dip)
                  * (anticipate.getInterpolation(progress));

          content.setX(mStartXPositionContent - translationXScaleContent);
          content.setY(mStartYPositionContent + translationYScaleContent);
        }

        // Title animation
        if (mStartXPositionTitle != 0) {

          // Subtracting 10dip from the gap makes the title stop 10dip right of
          // mFinalTitleXPosition at full collapse.
          final float translationXScaleTitle =
              (mStartXPositionTitle
                      - mFinalTitleXPosition
                      - getResources()
                          .getDimensionPixelOffset(com.evnerel.dieselist.R.dimen.dimen10dip))
                  * (anticipate.getInterpolation(progress));
          final float translationYScaleTitle =
              getResources().getDimensionPixelOffset(com.evnerel.dieselist.R.dimen.dimen5dip)
                  * (anticipate.getInterpolation(progress));

          contentTitle.setX(mStartXPositionTitle - translationXScaleTitle);
          contentTitle.setY(mStartYPositionTitle + translationYScaleTitle);
        }

        // Subtitle animation
        if (mStartXPositionSubTitle != 0) {

          // The subtitle stops 5dip right of mFinalTitleXPosition, 5dip short of where the title
          // stops.
          final float translationXScaleSubTitle =
              (mStartXPositionSubTitle
                      - mFinalTitleXPosition
                      - getResources()
                          .getDimensionPixelOffset(com.evnerel.dieselist.R.dimen.dimen5dip))
                  * (anticipate.getInterpolation(progress));
          final float translationYScaleSubTitle =
              getResources().getDimensionPixelOffset(com.evnerel.dieselist.R.dimen.dimen5dip)
                  * (anticipate.getInterpolation(progress));

          contentSubTitle.setX(mStartXPositionSubTitle - translationXScaleSubTitle);
          contentSubTitle.setY(mStartYPositionSubTitle + translationYScaleSubTitle);
        }

        log(
            "Y position | %d | %f | %f | %d",
            mStartYPosition,
            translationYScale,
            progress,
            getAppBarLayout().getBottom());
      }
    }

    // Runs whether or not the animation block ran, so the listener still gets progress when the
    // avatar is missing or the sizes are unset.
    if (mOnOffsetChangedListener != null) {
      mOnOffsetChangedListener.onOffsetChanged(progress);
    }

    // The logged avatar size is a linear mix of the expanded and collapsed sizes; it is only
    // logged and is never applied to the view.
    log(
        "test updateViews | %d | %f",
        (int) (mExpandedAvatarSize + (mCollapsedAvatarSize - mExpandedAvatarSize) * progress),
        progress);
  }

  /**
   * Linear from 1 at progress 0 to 0.5 at progress 1, about the view's pivot, which defaults to
   * its centre.
   */
  private void scaleXY(float progress, View viewToScale) {
    final float scaleXY = 1f - progress * 0.5f;
    ViewCompat.setScaleX(viewToScale, scaleXY);
    ViewCompat.setScaleY(viewToScale, scaleXY);
  }

  /**
   * Same as scaleXY but ends at 0.6, so the avatar stays a little larger than the action views.
   */
  private void scaleXY_little(float progress, View viewToScale) {
    final float scaleXY = 1f - progress * 0.4f;
    ViewCompat.setScaleX(viewToScale, scaleXY);
    ViewCompat.setScaleY(viewToScale, scaleXY);
  }

  /**
   * Disabling stops scroll-driven updates only; the setters still redraw through updateViews.
   */
  public void setIsAnimationEnabled(final boolean isEnabled) {
    isAnimationEnabled = isEnabled;
  }

  public boolean isAnimationEnabled() {
    return isAnimationEnabled;
  }

  /** @return The result of the linear interpolation between start and end based in fraction provided */
  protected float getTranslationOffset(
      final float expandedOffset, final float collapsedOffset, final float interpolation) {
    // Example: expanded 10, collapsed 50, interpolation 0.25 gives 10 + 0.25 × 40 = 20; values
    // outside 0–1 extrapolate rather than clamp.
    return expandedOffset + interpolation * (collapsedOffset - expandedOffset);
  }
}
