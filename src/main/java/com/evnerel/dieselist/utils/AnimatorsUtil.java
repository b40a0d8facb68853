/*
 * Builds AnimatorSets that scale, fade, move, bounce and shake a View, blends two colors, and
 * supplies a text span whose alpha can be changed. The larger builders reuse the smaller ones:
 * scaleAndFadeAnimation plays a scaleAnimation set next to an alpha animator, while
 * bounceAnimation and pinCodeSuccessConnection run scaleAndFadeAnimation sets one after another.
 * AnimateTouchAndClickListener ties two caller-supplied sets to a touch gesture and runs the click
 * only after the release animation ends. Each animation builder returns a new set without starting
 * it, so the caller must start it.
 */
package com.evnerel.dieselist.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Parcel;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;

public class AnimatorsUtil {
    /**
     * Durations in milliseconds, used by the builders and by the touch listener.
     */
    public static final long ONE_SECOND_IN_MILLISECONDS = 1000;
    public static final long FIFTH_OF_SECOND_IN_MILLISECONDS = 200;
    public static final long HALF_SECOND_IN_MILLISECONDS = 500;
    public static final long TENTH_OF_SECOND_IN_MILLISECONDS = 100;

    /**
     * Draws its color's RGB with a separately held alpha, so calling setAlpha changes the text's
     * opacity on the next draw while the base color stays the same. alpha starts at 0, so a span
     * built from a color alone draws fully transparent text until setAlpha is called.
     */
    public static class AlphaForegroundColorSpan extends ForegroundColorSpan {

        private float alpha;

        public AlphaForegroundColorSpan(int color) {
            super(color);
        }

        /**
         * Reads the parent's data first and the alpha last, the same order writeToParcel writes
         * them; changing one order without the other misreads the parcel.
         */
        public AlphaForegroundColorSpan(Parcel source) {
            super(source);
            alpha = source.readFloat();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeFloat(alpha);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getAlphaColor());
        }

        public void setAlpha(float alpha) {
            this.alpha = alpha;
        }

        public float getAlpha() {
            return alpha;
        }

        /**
         * Keeps the foreground RGB and replaces its alpha byte with alpha times 255, truncated:
         * alpha 0.5 gives (int) 127.5, which is 127.
         */
        private int getAlphaColor() {
            int foregroundColor = getForegroundColor();
            int color = Color.argb(
                    (int) (alpha * 255),
                    Color.red(foregroundColor),
                    Color.green(foregroundColor),
                    Color.blue(foregroundColor)
            );
            return color;
        }
    }

    public static AnimatorSet scaleAnimation(final View target, float startScale, float endScale, long duration) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(target, "scaleX", startScale, endScale).setDuration(duration);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(target, "scaleY", startScale, endScale).setDuration(duration);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleX, scaleY);
        return set;
    }

    /**
     * Given a single value, each ObjectAnimator starts from the property's value at the moment the
     * set starts, so the view scales from wherever it is to toScale.
     */
    public static AnimatorSet scaleAnimation(final View target, float toScale, long duration) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(target, "scaleX", toScale).setDuration(duration);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(target, "scaleY", toScale).setDuration(duration);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleX, scaleY);
        return set;
    }

    public static AnimatorSet fadeAnimation(final View target, float fromAlpha, float toAlpha, long duration) {
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(target, "alpha", fromAlpha, toAlpha).setDuration(duration));
        return set;
    }

    public static AnimatorSet fadeAnimation(final View target, float toAlpha, long duration) {
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(target, "alpha", toAlpha).setDuration(duration));
        return set;
    }

    /**
     * Animates only one axis, picked by animateX, from the current translation to translate.
     */
    public static AnimatorSet translationAnimation(final View target, boolean animateX, float translate, long duration) {
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(target, animateX ? "translationX" : "translationY", translate).setDuration(duration));
        return set;
    }

    public static AnimatorSet translationAnimation(final View target, View anchor, float startTranslationX, float endTranslationX, float startTranslationY, float endTranslationY, long duration) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(target, "translationX", startTranslationX, endTranslationX).setDuration(duration),
                ObjectAnimator.ofFloat(target, "translationY", startTranslationY, endTranslationY).setDuration(duration)
        );
        return set;
    }

    public static AnimatorSet scaleAndFadeAnimation(final View target, float startScale, float endScale, float startAlpha, float endAlpha, long duration) {
        ObjectAnimator alpha = ObjectAnimator.ofFloat(target, "alpha", startAlpha, endAlpha).setDuration(duration);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                alpha,
                scaleAnimation(target, startScale, endScale, duration)
        );
        return set;
    }

    /**
     * Runs two halves in sequence, each lasting duration / 2 with integer division. The first
     * scales startScale to endScale with alpha going startAlpha to midAlpha, and the second scales
     * back with alpha going midAlpha to endAlpha. For duration 301 each half gets 150 ms, so the
     * whole runs 300 ms.
     */
    public static AnimatorSet bounceAnimation(final View target, float startScale, float endScale, float startAlpha, float midAlpha, float endAlpha, long duration) {
        final AnimatorSet fadeIn = scaleAndFadeAnimation(target, startScale, endScale, startAlpha, midAlpha, duration / 2);
        final AnimatorSet fadeOut = scaleAndFadeAnimation(target, endScale, startScale, midAlpha, endAlpha, duration / 2);
        final AnimatorSet set = new AnimatorSet();
        set.playSequentially(fadeIn, fadeOut);
        return set;
    }

    public static AnimatorSet bounceAnimation(final View target, float startScale, float endScale, long duration) {
        return bounceAnimation(target, startScale, endScale, 1f, 1f, 1f, duration);
    }

    /**
     * Swings translationX from +shakeOffset to -shakeOffset, then from there back to 0. With
     * offset 10 and duration 400 it jumps to 10, moves to -10 over 200 ms, then to 0 over 200 ms.
     */
    public static AnimatorSet shakeAnimation(final View target, int shakeOffset, long duration) {
        final ObjectAnimator first = ObjectAnimator
                .ofFloat(target, "translationX", shakeOffset, -shakeOffset)
                .setDuration(duration / 2);
        final ObjectAnimator second = ObjectAnimator
                .ofFloat(target, "translationX", 0)
                .setDuration(duration / 2);
        final AnimatorSet set = new AnimatorSet();
        set.playSequentially(first, second);
        return set;
    }

    /**
     * Takes 300 ms in all. It shrinks to 0.75 in 100 ms at full alpha, then grows to 2 while
     * fading to 0 in 200 ms. A final zero-length step snaps the scale back to 1 at alpha 0, so the
     * view ends invisible at normal size.
     */
    public static AnimatorSet pinCodeSuccessConnection(final View target) {
        AnimatorSet firstAnim = AnimatorsUtil.scaleAndFadeAnimation(target, 1, 0.75f, 1, 1, AnimatorsUtil.TENTH_OF_SECOND_IN_MILLISECONDS);
        AnimatorSet secondAnim = AnimatorsUtil.scaleAndFadeAnimation(target, 0.75f, 2, 1, 0, AnimatorsUtil.FIFTH_OF_SECOND_IN_MILLISECONDS);
        AnimatorSet thirdAnim = AnimatorsUtil.scaleAndFadeAnimation(target, 1, 1, 0, 0, 0);
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(firstAnim, secondAnim, thirdAnim);
        return set;
    }

    /**
     * ratio weights color1 and 1 - ratio weights color2, with each channel truncated, so ratio 1
     * returns color1's RGB. Red channels of 255 and 0 at ratio 0.25 give 63.75, which becomes 63.
     * The input alpha is dropped, because Color.rgb always returns an opaque color.
     */
    public static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * A do-nothing listener, so an anonymous subclass overrides only the callbacks it needs, as
     * onTouch does with onAnimationEnd.
     */
    static public abstract class SimpleAnimatorListerner implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }
    }

    /**
     * isOutside is the only state carried between the events of one gesture, and ACTION_DOWN
     * resets it.
     */
    public static final class AnimateTouchAndClickListener implements View.OnTouchListener {
        private boolean isOutside = false;
        private final AnimatorSet actionDownAnimation;
        private final AnimatorSet actionUpAnimation;
        final View.OnClickListener onClickListener;

        public AnimateTouchAndClickListener(final AnimatorSet actionDownAnimation, final AnimatorSet actionUpAnimation, final View.OnClickListener onClickListener) {
            this.actionDownAnimation = actionDownAnimation;
            this.actionUpAnimation = actionUpAnimation;
            this.onClickListener = onClickListener;
        }

        @Override
        public boolean onTouch(final View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    isOutside = false;
                    view.setPressed(true);
                    if (this.actionDownAnimation != null) {
                        this.actionDownAnimation.start();
                        return true;
                    } else {
                        return false;
                    }
                }
                case MotionEvent.ACTION_UP: {
                    view.setPressed(false);
                    // A release that comes after ACTION_OUTSIDE, or when there is no up animation,
                    // never clicks.
                    if (this.actionUpAnimation == null || isOutside) {
                        return false;
                    } else {
                        // The same set is reused for every tap, so its old listeners are cleared
                        // first; without this, listeners from earlier taps would also fire and
                        // click again.
                        this.actionUpAnimation.removeAllListeners();
                        this.actionUpAnimation.addListener(new SimpleAnimatorListerner() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (onClickListener != null) {
                                    onClickListener.onClick(view);
                                }
                                // A zero-duration set that snaps the scale back to 1 once the
                                // release animation has ended.
                                AnimatorsUtil.scaleAnimation(view, 1, 1, 0).start();
                            }
                        });
                        this.actionUpAnimation.start();
                        return true;
                    }
                }
                // Flags the gesture so the coming ACTION_UP skips the click, then brings scale and
                // alpha back to 1 over 100 ms.
                case MotionEvent.ACTION_OUTSIDE: {
                    isOutside = true;
                    view.setPressed(false);
                    AnimatorsUtil.scaleAnimation(view, 1, TENTH_OF_SECOND_IN_MILLISECONDS).start();
                    AnimatorsUtil.fadeAnimation(view, 1, TENTH_OF_SECOND_IN_MILLISECONDS).start();
                    return true;
                }
            }
            return false;
        }
    }
}
