package com.evnerel.dieselist;

import com.evnerel.dieselist.fragment.BadgesFragment;
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations;

/**
 * Screen hosting BadgesFragment in diese_activity's fragmentContainer, with an up arrow and the
 * activity title.
 */
@ActivityAnnotations.ActivityAnnotation(actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle, contentViewIdentifier = R.layout.diese_activity, fragmentContainerIdentifier = R.id.fragmentContainer, fragmentClass = BadgesFragment.class)
public class BadgesActivity
    extends DieselistActivity
    implements DieselistApplication.RequiresPinCode
{

}
