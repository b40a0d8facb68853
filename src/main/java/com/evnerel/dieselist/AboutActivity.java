package com.evnerel.dieselist;

import com.smartnsoft.droid4me.ext.app.ActivityAnnotations;

/**
 * The terms of use, reachable whether the user is logged in or not.
 */
@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.about_activity, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle)
public class AboutActivity
    extends DieselistActivity
{

}
