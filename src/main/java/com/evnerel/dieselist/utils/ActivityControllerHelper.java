/*
 * Returns the intent that launched the given activity, as droid4me's ActivityController extracts
 * it, or null when either the activity or its intent is null.
 */
package com.evnerel.dieselist.utils;

import android.app.Activity;
import android.content.Intent;

import com.smartnsoft.droid4me.app.ActivityController;

public class ActivityControllerHelper {
    public static Intent extractCallingIntent(Activity activity) {
        if (activity != null && activity.getIntent() != null)
            return ActivityController.extractCallingIntent(activity);
        else
            return null;
    }
}
