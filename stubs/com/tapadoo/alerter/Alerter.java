// Stand-in for Tapadoo's Alerter (the library is not served): only what the app calls. It shows a banner with
// an icon and a text across the top of the activity, slides it in, and hides it after a few seconds or on tap.
package com.tapadoo.alerter;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

public final class Alerter {

    /**
     * Three seconds, like Alerter's default, but the library's setDuration is not offered here.
     */
    private static final long DURATION_MS = 3000;
    private static final long ANIMATION_MS = 300;

    private final Activity activity;
    private final LinearLayout alert;
    private final ImageView icon;
    private final TextView text;

    private Alerter(Activity activity) {
        this.activity = activity;
        final int padding = dp(16);
        alert = new LinearLayout(activity);
        alert.setOrientation(LinearLayout.HORIZONTAL);
        alert.setGravity(Gravity.CENTER_VERTICAL);
        alert.setPadding(padding, padding + statusBarHeight(), padding, padding);
        alert.setClickable(true);
        alert.setOnClickListener(v -> hide());

        icon = new ImageView(activity);
        icon.setVisibility(View.GONE);
        alert.addView(icon, new LinearLayout.LayoutParams(dp(32), dp(32)));

        text = new TextView(activity);
        final LinearLayout.LayoutParams textParams =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        textParams.leftMargin = padding;
        alert.addView(text, textParams);
    }

    public static Alerter create(Activity activity) {
        return new Alerter(activity);
    }

    public Alerter setBackgroundColorRes(int colorRes) {
        alert.setBackgroundColor(ContextCompat.getColor(activity, colorRes));
        return this;
    }

    public Alerter setIcon(int drawableRes) {
        icon.setImageResource(drawableRes);
        icon.setVisibility(View.VISIBLE);
        return this;
    }

    /** Paints the colour over the icon's opaque pixels; a transparent colour (0) leaves the icon as it is. */
    public Alerter setIconColorFilter(int color) {
        icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return this;
    }

    public Alerter setText(CharSequence message) {
        text.setText(message);
        return this;
    }

    public Alerter setTextAppearance(int styleRes) {
        TextViewCompat.setTextAppearance(text, styleRes);
        return this;
    }

    /** Adds the banner on top of the activity's window; a banner already shown there is replaced. */
    public void show() {
        // Nothing is returned, whereas Alerter's show() gives back the Alert it adds; nor can the
        // banner be dismissed from outside, as the static hide and clearCurrent are absent.
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        final View previous = decor.findViewWithTag(Alerter.class);
        if (previous != null) {
            decor.removeView(previous);
        }
        alert.setTag(Alerter.class);
        decor.addView(alert, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        alert.post(() -> {
            alert.setTranslationY(-alert.getHeight());
            alert.animate().translationY(0).setDuration(ANIMATION_MS);
        });
        alert.postDelayed(this::hide, DURATION_MS);
    }

    private void hide() {
        if (alert.getParent() == null) {
            return;
        }
        alert.animate().translationY(-alert.getHeight()).setDuration(ANIMATION_MS).withEndAction(() -> {
            if (alert.getParent() instanceof ViewGroup) {
                ((ViewGroup) alert.getParent()).removeView(alert);
            }
        });
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics());
    }

    private int statusBarHeight() {
        final int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : activity.getResources().getDimensionPixelSize(id);
    }
}
