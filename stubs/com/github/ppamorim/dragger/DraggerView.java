// Stand-in for Dragger's DraggerView (the library is not served): only what the app calls. The activity's
// content (the last child) slides in from the DraggerPosition edge when first laid out, can be dragged back
// towards that edge to close the activity, and slides out through it on closeActivity(). The other children,
// if any, act as a shadow that fades as the content leaves. Moves run on a spring set by tension and friction.
package com.github.ppamorim.dragger;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

public class DraggerView extends FrameLayout {

    /** A drag past this share of the view's size closes the activity when released. */
    private static final float CLOSE_THRESHOLD = 0.35f;

    /** Not used by this stand-in; the app's widget/DraggerView clears it by reflection after construction. */
    private Object singleton;

    private DraggerPosition draggerPosition = DraggerPosition.TOP;
    private boolean runAnimationOnFinishInflate = true;
    private boolean slideEnabled = true;
    private float tension = 40f;
    private float friction = 7f;

    private boolean laidOut;
    private boolean closing;
    private boolean dragging;
    private float downX;
    private float downY;
    private float startOffset;
    private SpringAnimation animation;

    public DraggerView(Context context) {
        super(context);
    }

    public DraggerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DraggerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDraggerPosition(DraggerPosition draggerPosition) {
        this.draggerPosition = draggerPosition;
    }

    /** Whether the content slides in when the view is first laid out (it is already placed otherwise). */
    public void setRunAnimationOnFinishInflate(boolean runAnimationOnFinishInflate) {
        this.runAnimationOnFinishInflate = runAnimationOnFinishInflate;
    }

    public void setSlideEnabled(boolean slideEnabled) {
        this.slideEnabled = slideEnabled;
    }

    public void setTension(float tension) {
        this.tension = tension;
    }

    public void setFriction(float friction) {
        this.friction = friction;
    }

    /** Slides the content out through the DraggerPosition edge, then finishes the activity. */
    public void closeActivity() {
        if (getContent() == null || !laidOut) {
            finishActivity();
            return;
        }
        closing = true;
        animateTo(closedOffset());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!laidOut && getContent() != null) {
            laidOut = true;
            if (runAnimationOnFinishInflate) {
                setOffset(closedOffset());
                animateTo(0);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!slideEnabled || closing || getContent() == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                // Only a move towards the closing edge, mostly along the drag axis, starts a drag.
                final float along = towardsEdge(event.getRawX() - downX, event.getRawY() - downY);
                final float across = isHorizontal() ? Math.abs(event.getRawY() - downY) : Math.abs(event.getRawX() - downX);
                if (along > ViewConfiguration.get(getContext()).getScaledTouchSlop() && along > across) {
                    startDrag(event);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!slideEnabled || closing || getContent() == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startDrag(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    final float moved = towardsEdge(event.getRawX() - downX, event.getRawY() - downY);
                    setOffset(clamp(startOffset + Math.signum(closedOffset()) * moved));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (Math.abs(currentOffset()) > CLOSE_THRESHOLD * Math.abs(closedOffset())) {
                        closeActivity();
                    } else {
                        animateTo(0);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private void startDrag(MotionEvent event) {
        dragging = true;
        downX = event.getRawX();
        downY = event.getRawY();
        if (animation != null) {
            animation.cancel();
        }
        startOffset = currentOffset();
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void animateTo(float offset) {
        if (animation != null) {
            animation.cancel();
        }
        final View content = getContent();
        animation = new SpringAnimation(content, isHorizontal() ? DynamicAnimation.TRANSLATION_X : DynamicAnimation.TRANSLATION_Y);
        animation.setSpring(springTo(offset));
        animation.addUpdateListener((anim, value, velocity) -> updateShadow(value));
        animation.addEndListener((anim, canceled, value, velocity) -> {
            if (closing && !canceled) {
                finishActivity();
            }
        });
        animation.start();
    }

    /**
     * Tension and friction are Origami-style spring values; they are turned into a stiffness and a damping
     * ratio with Origami's usual conversion.
     */
    private SpringForce springTo(float offset) {
        final float stiffness = Math.max(1f, (tension - 30f) * 3.62f + 194f);
        final float damping = Math.max(0f, (friction - 8f) * 3f + 25f);
        return new SpringForce(offset)
                .setStiffness(stiffness)
                .setDampingRatio((float) (damping / (2 * Math.sqrt(stiffness))));
    }

    /** The content's offset when fully out through the DraggerPosition edge. */
    private float closedOffset() {
        switch (draggerPosition) {
            case TOP:
                return -getHeight();
            case BOTTOM:
                return getHeight();
            default:
                return getWidth();
        }
    }

    /** The part of a finger move that goes towards the DraggerPosition edge. */
    private float towardsEdge(float dx, float dy) {
        switch (draggerPosition) {
            case TOP:
                return -dy;
            case BOTTOM:
                return dy;
            default:
                return dx;
        }
    }

    private boolean isHorizontal() {
        return draggerPosition == DraggerPosition.RIGHT;
    }

    private float clamp(float offset) {
        final float closed = closedOffset();
        return closed < 0 ? Math.max(closed, Math.min(0, offset)) : Math.min(closed, Math.max(0, offset));
    }

    private float currentOffset() {
        final View content = getContent();
        return isHorizontal() ? content.getTranslationX() : content.getTranslationY();
    }

    private void setOffset(float offset) {
        final View content = getContent();
        if (isHorizontal()) {
            content.setTranslationX(offset);
        } else {
            content.setTranslationY(offset);
        }
        updateShadow(offset);
    }

    private void updateShadow(float offset) {
        final float closed = Math.abs(closedOffset());
        final float alpha = closed == 0 ? 1f : 1f - Math.min(1f, Math.abs(offset) / closed);
        for (int i = 0; i < getChildCount() - 1; i++) {
            getChildAt(i).setAlpha(alpha);
        }
    }

    private View getContent() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private void finishActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            activity.finish();
            activity.overridePendingTransition(0, 0);
        }
    }
}
