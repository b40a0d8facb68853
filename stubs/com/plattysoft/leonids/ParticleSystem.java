// Stand-in for Leonids' ParticleSystem (the library is not served): only what the app calls. oneShot() throws
// a burst of copies of a drawable out of the centre of a view, each with its own direction, speed, scale and
// spin, drawn over the activity's window and faded out at the end of its life.
package com.plattysoft.leonids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import java.util.Random;

public class ParticleSystem {

    private final Activity activity;
    private final int maxParticles;
    private final int drawableRes;
    private final long timeToLive;
    private final Random random = new Random();

    private float minScale = 1f;
    private float maxScale = 1f;
    private float minSpeed;
    private float maxSpeed;
    private float minRotationSpeed;
    private float maxRotationSpeed;
    private long fadeOutDuration;
    private Interpolator fadeOutInterpolator = new LinearInterpolator();

    /** timeToLive is each particle's life in milliseconds; at most maxParticles are thrown per burst. */
    public ParticleSystem(Activity activity, int maxParticles, int drawableRes, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.drawableRes = drawableRes;
        this.timeToLive = timeToLive;
    }

    public void setScaleRange(float minScale, float maxScale) {
        this.minScale = minScale;
        this.maxScale = maxScale;
    }

    /** Speeds in dp per millisecond, in a random direction. */
    public void setSpeedRange(float minSpeed, float maxSpeed) {
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
    }

    /** Spin in degrees per second. */
    public void setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
        this.minRotationSpeed = minRotationSpeed;
        this.maxRotationSpeed = maxRotationSpeed;
    }

    /** Fades each particle out over the last duration milliseconds of its life. */
    public void setFadeOut(long duration, Interpolator interpolator) {
        this.fadeOutDuration = duration;
        this.fadeOutInterpolator = interpolator;
    }

    public void oneShot(View emitter, int numParticles) {
        final int[] location = new int[2];
        emitter.getLocationInWindow(location);
        final float originX = location[0] + emitter.getWidth() / 2f;
        final float originY = location[1] + emitter.getHeight() / 2f;
        final float density = activity.getResources().getDisplayMetrics().density;

        final int count = Math.min(numParticles, maxParticles);
        final float[][] particles = new float[count][];
        for (int i = 0; i < count; i++) {
            // Unlike the library, which leaves particles unrotated unless setInitialRotationRange
            // is called, each particle here also gets a random starting rotation between 0 and 360
            // degrees.
            final double angle = random.nextDouble() * 2 * Math.PI;
            final float speed = between(minSpeed, maxSpeed) * density;
            // x speed, y speed (px per ms), scale, initial rotation, spin (degrees per ms)
            particles[i] = new float[]{(float) Math.cos(angle) * speed, (float) Math.sin(angle) * speed,
                    between(minScale, maxScale), random.nextFloat() * 360, between(minRotationSpeed, maxRotationSpeed) / 1000f};
        }

        // The particles are drawn in a full-size view added to the window's decor view, whereas
        // the library by default adds its drawing view to the activity's content view
        // (android.R.id.content).
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        final ParticleView view = new ParticleView(activity, ContextCompat.getDrawable(activity, drawableRes),
                particles, originX, originY);
        decor.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final ValueAnimator animator = ValueAnimator.ofFloat(0, timeToLive);
        animator.setDuration(timeToLive);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            view.elapsed = (float) animation.getAnimatedValue();
            view.alpha = alphaAt(view.elapsed);
            view.invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                decor.removeView(view);
            }
        });
        animator.start();
    }

    private float alphaAt(float elapsed) {
        final float fadeStart = timeToLive - fadeOutDuration;
        if (fadeOutDuration <= 0 || elapsed < fadeStart) {
            return 1f;
        }
        return 1f - fadeOutInterpolator.getInterpolation(Math.min(1f, (elapsed - fadeStart) / fadeOutDuration));
    }

    private float between(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }

    private static final class ParticleView extends View {

        private final Drawable drawable;
        private final float[][] particles;
        private final float originX;
        private final float originY;
        float elapsed;
        float alpha = 1f;

        ParticleView(Context context, Drawable drawable, float[][] particles, float originX, float originY) {
            super(context);
            this.drawable = drawable;
            this.particles = particles;
            this.originX = originX;
            this.originY = originY;
            final int halfWidth = drawable.getIntrinsicWidth() / 2;
            final int halfHeight = drawable.getIntrinsicHeight() / 2;
            drawable.setBounds(-halfWidth, -halfHeight, halfWidth, halfHeight);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            drawable.setAlpha((int) (alpha * 255));
            for (float[] particle : particles) {
                canvas.save();
                canvas.translate(originX + particle[0] * elapsed, originY + particle[1] * elapsed);
                canvas.rotate(particle[3] + particle[4] * elapsed);
                canvas.scale(particle[2], particle[2]);
                drawable.draw(canvas);
                canvas.restore();
            }
        }
    }
}
