/*
 * Animates a header inside a CollapsingToolbarLayout that sits in an AppBarLayout. As the bar
 * collapses, an avatar shrinks and slides toward the toolbar's start inset, four side buttons
 * shrink and converge on it before hiding, the title, subtitle and content blocks drift toward the
 * avatar, and a background image scrolls at half speed. Attribute values and child ids are read in
 * init, views are looked up in initViews on attach, and the app bar's offset listener then drives
 * onOffsetChanged, which turns the offset into a collapse ratio from 0 to 1 for updateViews. Start
 * positions are captured lazily from laid-out positions and kept afterward, and the last ratio is
 * stored so setters can redraw at the same point.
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

/**
 * init forces VERTICAL orientation after the superclass constructor runs, so an orientation set in
 * XML is overridden.
 */
public class SmoothCollapsingToolbarLayout extends LinearLayout {

    /**
     * Shared by every instance; when false, log skips the String.format call entirely.
     */
    public static boolean DEBUG;

    /**
     * Resource id from sctl_imageBackground_id; 0 means unset, and onOffsetChanged then skips the
     * parallax move.
     */
    protected int imageBackgroundId;
    private View imageBackground;

    /**
     * Pixel dimensions from the sctl_collapsed_* and sctl_expanded_* attributes; offsets default
     * to 0 and sizes to -1, and the avatar animation runs only when both avatar sizes are above 0.
     */
    protected float mCollapsedOffsetX;
    protected float mCollapsedOffsetY;
    protected float mCollapsedAvatarSize;
    protected float mCollapsedSubTitleTextSize;
    protected float mCollapsedTitleTextSize;
    protected float mExpandedOffsetX;
    protected float mExpandedOffsetY;
    protected float mExpandedAvatarSize;
    protected float mExpandedTitleTextSize;
    protected float mExpandedSubtitleTextSize;
    /**
     * Child view ids from attributes; 0 means unset, and initViews only looks up ids above 0.
     */
    protected int mAvatarId;
    private int dieseId;
    private int confirmId;
    private int badgeId;
    private int mapId;
    protected int contentId;
    protected int contentTitleId;
    protected int contentSubTitleId;
    /**
     * Resolved by findViewById within this layout's own subtree; each stays null when its id is
     * unset or not found.
     */
    protected View avatar;
    private View diese;
    private View confirm;
    private View map;
    private View badge;
    protected View content;
    protected View contentTitle;
    protected View contentSubTitle;


    /**
     * Assigned after init in every constructor, so init cannot use it; maybeInitProperties reads
     * resources through it.
     */
    private Context mContext;

    /**
     * Kept so onDetachedFromWindow removes the same instance that was registered.
     */
    protected AppBarLayout.OnOffsetChangedListener mOnAppBarLayoutOffsetChangedListener;
    protected OnOffsetChangedListener mOnOffsetChangedListener;

    /**
     * Ancestor and sibling views, each cached by its getter on first successful lookup.
     */
    protected AppBarLayout vAppBarLayout;
    protected CollapsingToolbarLayout vCollapsingToolbarLayout;
    protected Toolbar vToolbar;
    /**
     * When false, onOffsetChanged returns at once and the views keep their last positions.
     */
    private boolean isAnimationEnabled = true;


    public SmoothCollapsingToolbarLayout(Context context) {
        super(context);
        init(null);
        mContext = context;
    }

    /**
     * Each constructor runs init with its attributes, so dimensions and ids are in place before
     * the view attaches.
     */
    public SmoothCollapsingToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
        mContext = context;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SmoothCollapsingToolbarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
        mContext = context;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SmoothCollapsingToolbarLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
        mContext = context;
    }

    private static void log(String format, Object... args) {
        if (DEBUG) {
            Log.d("debug", String.format(format, args));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lookups happen on attach rather than in the constructor because children inflated from
        // XML are added after this view is constructed.
        initViews();

        // isInEditMode is true in the layout editor preview, where no offset listener is
        // registered.
        if (!isInEditMode()) {
            mOnAppBarLayoutOffsetChangedListener = new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    SmoothCollapsingToolbarLayout.this.onOffsetChanged(appBarLayout, verticalOffset);
                }
            };
            // getAppBarLayout throws IllegalStateException here unless this view sits in a
            // CollapsingToolbarLayout inside an AppBarLayout.
            getAppBarLayout().addOnOffsetChangedListener(mOnAppBarLayoutOffsetChangedListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Null when no listener was registered, as in edit mode.
        if (mOnAppBarLayoutOffsetChangedListener != null) {
            getAppBarLayout().removeOnOffsetChangedListener(mOnAppBarLayoutOffsetChangedListener);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Each setter stores its value and calls updateViews at the last ratio so the current frame is
     * redrawn; the avatar size setters can also switch the avatar animation on or off through
     * isAvatarSizeEnabled.
     */
    public void setCollapsedAvatarSize(float collapsedAvatarSize) {
        mCollapsedAvatarSize = collapsedAvatarSize;
        updateViews();
    }

    public void setCollapsedOffsetX(float collapsedOffsetX) {
        mCollapsedOffsetX = collapsedOffsetX;
        updateViews();
    }

    public void setCollapsedOffsetY(float collapsedOffsetY) {
        mCollapsedOffsetY = collapsedOffsetY;
        updateViews();
    }

    public void setCollapsedSubTitleTextSize(float collapsedSubTitleTextSize) {
        mCollapsedSubTitleTextSize = collapsedSubTitleTextSize;
        updateViews();
    }

    public void setCollapsedTitleTextSize(float collapsedTitleTextSize) {
        mCollapsedTitleTextSize = collapsedTitleTextSize;
        updateViews();
    }

    public void setExpandedAvatarSize(float expandedAvatarSize) {
        mExpandedAvatarSize = expandedAvatarSize;
        updateViews();
    }

    public void setExpandedOffsetX(float expandedOffsetX) {
        mExpandedOffsetX = expandedOffsetX;
        updateViews();
    }

    public void setExpandedOffsetY(float expandedOffsetY) {
        mExpandedOffsetY = expandedOffsetY;
        updateViews();
    }

    public void setExpandedSubtitleTextSize(float expandedSubtitleTextSize) {
        mExpandedSubtitleTextSize = expandedSubtitleTextSize;
        updateViews();
    }

    public void setExpandedTitleTextSize(float expandedTitleTextSize) {
        mExpandedTitleTextSize = expandedTitleTextSize;
        updateViews();
    }

    /**
     * Only one listener is held; a new call replaces the previous one and null stops
     * notifications.
     */
    public void setOnOffsetChangedListener(OnOffsetChangedListener listener) {
        mOnOffsetChangedListener = listener;
    }

    /**
     * The direct parent must be a CollapsingToolbarLayout whose parent is an AppBarLayout,
     * otherwise this throws; after the first success the cached value is returned without checking
     * again.
     */
    protected AppBarLayout getAppBarLayout() {
        if (vAppBarLayout == null) {
            if (!(getParent() instanceof CollapsingToolbarLayout && getParent().getParent() instanceof AppBarLayout)) {
                throw new IllegalStateException("Must be inside a CollapsingToolbarLayout and AppBarLayout");
            }

            vAppBarLayout = (AppBarLayout) getParent().getParent();
        }

        return vAppBarLayout;
    }

    /**
     * Same caching as getAppBarLayout, but only the direct parent is checked.
     */
    protected CollapsingToolbarLayout getCollapsingToolbarLayout() {
        if (vCollapsingToolbarLayout == null) {
            if (!(getParent() instanceof CollapsingToolbarLayout)) {
                throw new IllegalStateException("Must be inside a CollapsingToolbarLayout");
            }

            vCollapsingToolbarLayout = (CollapsingToolbarLayout) getParent();
        }

        return vCollapsingToolbarLayout;
    }

    /**
     * Returns the first Toolbar among the parent's children, or null if there is none; a null
     * result is not cached, so the search repeats on each call.
     */
    protected Toolbar getToolbar() {
        if (vToolbar == null) {
            ViewGroup parent = (ViewGroup) getParent();
            int count = parent.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = parent.getChildAt(i);
                if (child instanceof Toolbar) {
                    vToolbar = (Toolbar) child;
                    break;
                }
            }
        }

        return vToolbar;
    }

    protected void init(AttributeSet attrs) {
        setOrientation(VERTICAL);

        // defStyleAttr and defStyleRes are 0, so values come from the XML attributes or the theme;
        // with the null AttributeSet of the one-argument constructor only theme values or the
        // defaults below apply.
        final TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.SmoothCollapsingToolbarLayout, 0, 0);

        try {
            mCollapsedOffsetX = a.getDimension(R.styleable.SmoothCollapsingToolbarLayout_sctl_collapsed_offsetX, 0);
            mCollapsedOffsetY = a.getDimension(R.styleable.SmoothCollapsingToolbarLayout_sctl_collapsed_offsetY, 0);
            // -1 marks an unset size; isAvatarSizeEnabled needs both avatar sizes above 0.
            mCollapsedAvatarSize = a.getDimension(R.styleable.SmoothCollapsingToolbarLayout_sctl_collapsed_avatarSize, -1);
            mCollapsedTitleTextSize = a.getDimension(R.styleable.SmoothCollapsingToolbarLayout_sctl_collapsed_titleTextSize, -1);
            mCollapsedSubTitleTextSize = a.getDimension(R.styleable.SmoothCollapsingToolbarLayout_sctl_collapsed_subtitleTextSize, -1);

            mExpandedOffsetX = a.getDimension(R.styleable.SmoothCollapsingToolbarLayout_sctl_expanded_offsetX, 0);
            mExpandedOffsetY = a.getDimension(R.styleable.SmoothCollapsingToolbarLayout_sctl_expanded_offsetY, 0);
            mExpandedAvatarSize = a.getDimension(R.styleable.SmoothCollapsingToolbarLayout_sctl_expanded_avatarSize, -1);
            mExpandedTitleTextSize = a.getDimension(R.styleable.SmoothCollapsingToolbarLayout_sctl_expanded_titleTextSize, -1);
            mExpandedSubtitleTextSize = a.getDimension(R.styleable.SmoothCollapsingToolbarLayout_sctl_expanded_subtitleTextSize, -1);

            mAvatarId = a.getResourceId(R.styleable.SmoothCollapsingToolbarLayout_sctl_avatar_id, 0);
            dieseId =  a.getResourceId(R.styleable.SmoothCollapsingToolbarLayout_sctl_diese_id, 0);
            confirmId =  a.getResourceId(R.styleable.SmoothCollapsingToolbarLayout_sctl_confirm_id, 0);
            badgeId =  a.getResourceId(R.styleable.SmoothCollapsingToolbarLayout_sctl_badge_id, 0);
            mapId =  a.getResourceId(R.styleable.SmoothCollapsingToolbarLayout_sctl_map_id, 0);
            contentId =  a.getResourceId(R.styleable.SmoothCollapsingToolbarLayout_sctl_content_id,0);
            contentTitleId =  a.getResourceId(R.styleable.SmoothCollapsingToolbarLayout_sctl_content_title_id,0);
            contentSubTitleId =  a.getResourceId(R.styleable.SmoothCollapsingToolbarLayout_sctl_content_subtitle_id,0);
            imageBackgroundId =  a.getResourceId(R.styleable.SmoothCollapsingToolbarLayout_sctl_imageBackground_id,0);

        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            a.recycle();
        }
    }

    protected void initViews() {
        // Runs before the lookups below, so on the first attach avatar is still null and this call
        // only reports mCurrentRatio to the listener; it also fails fast through getAppBarLayout
        // if the nesting is wrong.
        updateViews();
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
     * With the -1 defaults, both avatar sizes must be set in XML or by the setters before any
     * avatar, button or text movement happens in updateViews.
     */
    protected boolean isAvatarSizeEnabled() {
        return avatar != null && mCollapsedAvatarSize > 0 && mExpandedAvatarSize > 0;
    }

    protected void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

        if(!isAnimationEnabled){
            return;
        }

        // Example: measured height 600 and minimum height 200 give a range of 400; an offset of
        // -100 yields ratio 0.25, and offsets past -400 are capped at 1.
        int scrollRange = getAppBarLayout().getMeasuredHeight() - getAppBarLayout().getMinimumHeight();
        // verticalOffset is 0 when expanded and negative while collapsing, so the background moves
        // down by half the scrolled distance; at -100 it sits at Y 50, lagging the scroll.
        if (imageBackground != null) imageBackground.setY(-verticalOffset *0.5f);
        float ratio = Math.min((Math.abs(verticalOffset) * 1.0f) / scrollRange, 1.0f);
        updateViews(ratio);
        log("test onOffsetChanged collapsing | %d | %f", verticalOffset, ratio);
    }

    /**
     * Each value is set once, while still 0, and a start coordinate is taken only after the avatar
     * reports a nonzero position. Start X is the avatar's horizontal center at its expanded size,
     * final X the center of a collapsed avatar placed after the toolbar content inset, and final
     * title X the edge right after it. Example: inset 16 px and collapsed size 40 give final X 36
     * and final title X 56.
     */
    private void maybeInitProperties(View imageView,  View appBarLayout) {
        if (mStartYPosition == 0 && imageView.getY() != 0) {
            mStartYPosition = (int) imageView.getY();
        }

        if (mStartXPosition == 0 && imageView.getX() != 0) {
            mStartXPosition = (int) (imageView.getX() + mExpandedAvatarSize / 2);
        }

        if (mFinalYPosition == 0) {
            mFinalYPosition = appBarLayout.getBottom();
        }

        if (mFinalXPosition == 0) {
            mFinalXPosition = mContext.getResources().getDimensionPixelOffset(com.evnerel.dieselist.R.dimen.abc_action_bar_content_inset_material) + (int) (mCollapsedAvatarSize / 2);
        }

        if (mFinalTitleXPosition == 0) {
            mFinalTitleXPosition = mContext.getResources().getDimensionPixelOffset(com.evnerel.dieselist.R.dimen.abc_action_bar_content_inset_material) + mCollapsedAvatarSize ;
        }
    }

    /**
     * Last ratio passed to updateViews; starts at 0, fully expanded, and lets the no-argument
     * updateViews redraw at the current collapse point.
     */
    protected float mCurrentRatio;

    protected void updateViews() {
        updateViews(mCurrentRatio);
    }

    /**
     * Example: clamp(1.3f, 0, 1) returns 1 and clamp(-0.2f, 0, 1) returns 0.
     */
    public static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    protected void updateViews(float ratio) {
        mCurrentRatio = ratio;

        // Fails early when not placed inside a CollapsingToolbarLayout and AppBarLayout
        getAppBarLayout();
        float translateX = 0;
        float translateY = 0;

        // This block dereferences imageBackground, map, diese, confirm, badge, content,
        // contentTitle and contentSubTitle directly, so each must be resolved whenever both avatar
        // sizes are set.
        if (isAvatarSizeEnabled()) {
            // 0 means not captured yet, so each start is taken from the first nonzero reading
            // after layout and kept from then on; a view really placed at 0 keeps being re-read.
            if (startImageBackgroundY == 0) {
                startImageBackgroundY = (int) imageBackground.getY();
            }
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
            // Title, subtitle and content also wait for a nonzero height so an unmeasured view is
            // not captured.
            if (mStartYPositionTitle == 0 && contentTitle.getY() != 0 && contentTitle.getHeight() != 0) {
                mStartYPositionTitle = (int) contentTitle.getY();
            }
            if (mStartYPositionSubTitle == 0 && contentSubTitle.getY() != 0 && contentSubTitle.getHeight() != 0) {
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
            // All three horizontal starts wait until the subtitle is wider than 200 px, which ties
            // them to the same layout pass.
            if (mStartXPositionTitle == 0 && contentSubTitle.getWidth() > 200) {
                mStartXPositionTitle = (int) contentTitle.getX();
            }
            if (mStartXPositionSubTitle == 0 && contentSubTitle.getWidth() > 200) {
                mStartXPositionSubTitle = (int) contentSubTitle.getX();
            }if (mStartXPositionContent == 0 && contentSubTitle.getWidth() > 200) {
                mStartXPositionContent = (int) content.getX();
            }

            // At full collapse the avatar shrinks to 60% and the four buttons to 50%, each scaling
            // about its pivot, which is its center by default.
            scaleXY_little(ratio, avatar);

            scaleXY(ratio, map);
            scaleXY(ratio, diese);
            scaleXY(ratio, confirm);
            scaleXY(ratio, badge);

            // Runs after scaling; values already captured are left as they are.
            maybeInitProperties(avatar, getAppBarLayout());

            // animate translates
            if (mStartXPosition != 0 && mStartYPosition != 0) {
                avatar.bringToFront();
                // With tension 0, AnticipateInterpolator returns t*t*t, a cubic ease-in with no
                // dip; ratio 0.5 gives 0.125, so most of the movement happens late in the
                // collapse.
                AnticipateInterpolator interpolator = new AnticipateInterpolator(0.0f);
                // The avatar moves down by the app bar's bottom plus half its minimum height, less
                // a fraction of the avatar height, scaled by the cubic curve; at ratio 0
                // translateY is 0.
                translateY = interpolator.getInterpolation(ratio) * ((getAppBarLayout().getBottom() + getAppBarLayout().getMinimumHeight() / 2.0f) - (avatar.getHeight()/5.8f) );
                // At ratio 0 the avatar's X is mStartXPosition minus half its width, and at ratio
                // 1 it is mFinalXPosition minus half its width, so its center travels from the
                // expanded center to the collapsed center.
                translateX =  (mStartXPosition - mFinalXPosition) * interpolator.getInterpolation(ratio)+ avatar.getWidth()/2;

                avatar.setX(mStartXPosition - translateX);
                avatar.setY(mStartYPosition + translateY);

                // With tension 2 the curve is t*t*(3t-2), which dips below 0 before reaching 1, so
                // the buttons first move slightly away from their target; t 0.5 gives -0.125.
                AnticipateInterpolator interpolator2 = new AnticipateInterpolator(2.0f);
                // The side buttons converge on the avatar during the first 40% of the collapse, then hide
                if(mStartXPositionDiese!= 0 && mStartXPositionConfirm!= 0 && mStartXPositionMap!= 0 && mStartXPositionBadge!= 0 && ratio<0.4f) {
                    diese.setVisibility(View.VISIBLE);
                    confirm.setVisibility(View.VISIBLE);
                    map.setVisibility(View.VISIBLE);
                    badge.setVisibility(View.VISIBLE);
                    // Every button heads for the avatar's current X plus half of diese's width;
                    // only map and badge also move vertically, while diese and confirm keep their
                    // Y.
                    diese.setX(mStartXPositionDiese + (avatar.getX() + diese.getWidth()/2 - mStartXPositionDiese) * interpolator2.getInterpolation(ratio/0.4f));
                    confirm.setX(mStartXPositionConfirm + (avatar.getX() + diese.getWidth()/2 - mStartXPositionConfirm) * interpolator2.getInterpolation(ratio/0.4f));
                    map.setX(mStartXPositionMap + (avatar.getX() + diese.getWidth()/2 - mStartXPositionMap) * interpolator2.getInterpolation(ratio/0.4f));
                    badge.setX(mStartXPositionBadge + (avatar.getX() + diese.getWidth()/2 - mStartXPositionBadge) * interpolator2.getInterpolation(ratio/0.4f));

                    map.setY(mStartYPositionMap + (avatar.getY() + diese.getHeight()/2 - mStartYPositionMap) * interpolator2.getInterpolation(ratio/0.4f));
                    badge.setY(mStartYPositionBadge + (avatar.getY() + diese.getHeight()/2 - mStartYPositionBadge) * interpolator2.getInterpolation(ratio/0.4f));
                }else{
                    diese.setVisibility(View.INVISIBLE);
                    confirm.setVisibility(View.INVISIBLE);
                    map.setVisibility(View.INVISIBLE);
                    badge.setVisibility(View.INVISIBLE);
                }


                // Content moves from its captured X to mFinalTitleXPosition and down by dimen5dip
                // at full collapse, on the same cubic curve as the avatar.
                if(mStartXPositionContent != 0) {
                    float shiftX =  (mStartXPositionContent - mFinalTitleXPosition) * interpolator.getInterpolation(ratio);
                    float shiftY =  (getResources().getDimensionPixelOffset(com.evnerel.dieselist.R.dimen.dimen5dip)) * interpolator.getInterpolation(ratio);
                    content.setX(mStartXPositionContent - shiftX);
                    content.setY(mStartYPositionContent  + shiftY);
                }if(mStartXPositionTitle != 0) {
                    // At full collapse the title ends dimen10dip to the right of
                    // mFinalTitleXPosition and the subtitle below ends dimen5dip to the right of
                    // it.
                    float shiftX =  (mStartXPositionTitle - mFinalTitleXPosition - getResources().getDimensionPixelOffset(com.evnerel.dieselist.R.dimen.dimen10dip)) * interpolator.getInterpolation(ratio);
                    float shiftY =  (getResources().getDimensionPixelOffset(com.evnerel.dieselist.R.dimen.dimen5dip)) * interpolator.getInterpolation(ratio);
                    contentTitle.setX(mStartXPositionTitle - shiftX);
                    contentTitle.setY(mStartYPositionTitle + shiftY);
                }if(mStartXPositionSubTitle != 0) {
                    float shiftX =  (mStartXPositionSubTitle - mFinalTitleXPosition - getResources().getDimensionPixelOffset(com.evnerel.dieselist.R.dimen.dimen5dip)) * interpolator.getInterpolation(ratio);
                    float shiftY =  (getResources().getDimensionPixelOffset(com.evnerel.dieselist.R.dimen.dimen5dip)) * interpolator.getInterpolation(ratio);
                    contentSubTitle.setX(mStartXPositionSubTitle - shiftX);
                    contentSubTitle.setY(mStartYPositionSubTitle + shiftY );
                }

                log("Y position | %d | %f | %f | %d", mStartYPosition, translateY, ratio, getAppBarLayout().getBottom());
            }

        }



        // The listener gets every ratio, including redraws from setters and initViews, even when
        // the avatar animation is not enabled.
        if (mOnOffsetChangedListener != null) {
            mOnOffsetChangedListener.onOffsetChanged(ratio);
        }

        // The interpolated avatar size is only logged; expanded 120, collapsed 40 and ratio 0.5
        // give 80.
        log("test updateViews | %d | %f", (int) (mExpandedAvatarSize + (mCollapsedAvatarSize - mExpandedAvatarSize) * ratio), ratio);
    }


    /**
     * Pixel coordinates captured lazily by updateViews and maybeInitProperties; 0 means not
     * captured yet, and as private fields they are written only there.
     */
    private int mStartXPosition;
    private int mStartYPosition;
    private int mFinalXPosition;
    private int mFinalYPosition;
    private int mStartXPositionDiese;
    private int mStartYPositionDiese;
    private int mStartXPositionConfirm;
    private int mStartYPositionConfirm;
    private int mStartXPositionMap;
    private int mStartYPositionMap;
    private int mStartXPositionBadge;
    private int mStartYPositionBadge;
    private int mStartXPositionTitle;
    private int mStartYPositionTitle;
    private int mStartXPositionContent;
    private int mStartYPositionContent;
    private int mStartXPositionSubTitle;
    private int mStartYPositionSubTitle;
    private int mStartHeight;
    private int startImageBackgroundY;
    private float mFinalTitleXPosition;

    /**
     * Linear scale from 1 at ratio 0 down to 0.5 at ratio 1; ratio 0.25 gives 0.875.
     */
    private void scaleXY(float ratio,View viewToScale) {
        float scale = 1f - ratio * 0.5f;
        ViewCompat.setScaleX(viewToScale, scale);
        ViewCompat.setScaleY(viewToScale, scale);
    }

    /**
     * Like scaleXY but bottoms out at 0.6; ratio 0.5 gives 0.8.
     */
    private void scaleXY_little(float ratio,View viewToScale) {
        float scale = 1f - ratio * 0.4f;
        ViewCompat.setScaleX(viewToScale, scale);
        ViewCompat.setScaleY(viewToScale, scale);
    }

    /**
     * Disabling stops only offset-driven updates; the setters still call updateViews directly.
     */
    public void setIsAnimationEnabled(boolean enable){
        isAnimationEnabled = enable;
    }

    public boolean isAnimationEnabled(){
        return isAnimationEnabled;
    }

    /**
     * Linear interpolation between the two offsets; expanded 10, collapsed 30 and ratio 0.25 give
     * 15.
     */
    protected float getTranslationOffset(float expandedOffset, float collapsedOffset, float ratio) {
        return expandedOffset + (ratio * (collapsedOffset - expandedOffset));
    }

    /**
     * Receives the collapse ratio, 0 expanded and 1 collapsed as computed by onOffsetChanged, or
     * the stored ratio when a setter or initViews redraws.
     */
    public interface OnOffsetChangedListener {

        void onOffsetChanged(float ratio);
    }
}
