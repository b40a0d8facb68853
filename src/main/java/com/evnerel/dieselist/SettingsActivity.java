/*
 * Shows SettingsFragment in diese_activity with an up arrow and the activity title, and offers
 * static readers for the notification switches stored in a given SharedPreferences. Each reader
 * returns the boolean stored under its own key, or true when that key was never written, so every
 * notification type starts out enabled.
 */
package com.evnerel.dieselist;

import android.content.SharedPreferences;

import com.evnerel.dieselist.fragment.SettingsFragment;
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations;

@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.diese_activity, fragmentContainerIdentifier = R.id.fragmentContainer, fragmentClass = SettingsFragment.class, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle)
public class SettingsActivity extends DieselistActivity implements DieselistApplication.RequiresPinCode {

    /**
     * The per-type readers below do not consult this key, so combining the two is left to callers.
     */
    public static boolean isAllNotificationEnabled(final SharedPreferences preferences) {
        return preferences.getBoolean("allNotifications", true);
    }
    public static boolean isDieseNotificationsEnabled(final SharedPreferences preferences) {
        return preferences.getBoolean("dieseNotifications", true);
    }
    public static boolean isConfirmationNotificationsEnabled(final SharedPreferences preferences) {
        return preferences.getBoolean("confirmationNotifications", true);
    }
    public static boolean isCommentNotificationEnabled(final SharedPreferences preferences) {
        return preferences.getBoolean("commentNotifications", true);
    }
    public static boolean isLikeNotificationEnabled(final SharedPreferences preferences) {
        return preferences.getBoolean("likeNotifications", true);
    }

}
