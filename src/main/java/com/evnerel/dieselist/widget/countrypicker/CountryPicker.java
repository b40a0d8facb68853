/*
 * Builds a flag drawable whose pixel size follows the screen density and whose colour comes from a
 * hash of the lower-cased nationality; the class holds nothing but this static factory.
 */
package com.evnerel.dieselist.widget.countrypicker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Gives the flag of a nationality. There is no flag art in the app, so a flag is a small
 * rounded rectangle of a colour that is worked out from the nationality id: the same id always
 * gets the same colour, and an unknown (null or empty) one is grey.
 */
public final class CountryPicker {

    private static final int FLAG_WIDTH_DP = 24;

    private static final int FLAG_HEIGHT_DP = 16;

    private CountryPicker() {
    }

    /**
     * @param nationality the id of a country of the countries catalogue, such as "france"
     */
    public static Drawable getFlagDrawable(Context context, String nationality) {
        // A null context falls back on the system resources for the density. Example: at density 2
        // the flag is 48 by 32 pixels with 4-pixel corners.
        final float density = (context == null ? Resources.getSystem() : context.getResources()).getDisplayMetrics().density;
        final GradientDrawable flag = new GradientDrawable();
        flag.setShape(GradientDrawable.RECTANGLE);
        flag.setCornerRadius(2 * density);
        flag.setSize(Math.round(FLAG_WIDTH_DP * density), Math.round(FLAG_HEIGHT_DP * density));
        if (nationality == null || nationality.isEmpty()) {
            flag.setColor(Color.LTGRAY);
        } else {
            // floorMod keeps the hue in 0..359 even for a negative hash: a hash of -7 gives 353,
            // where % would give -7. Lower-casing first gives "France" and "france" the same
            // colour.
            final float hue = Math.floorMod(nationality.toLowerCase().hashCode(), 360);
            flag.setColor(Color.HSVToColor(new float[] { hue, 0.6f, 0.85f }));
        }
        return flag;
    }
}
