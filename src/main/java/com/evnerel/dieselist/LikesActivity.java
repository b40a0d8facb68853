/*
 * Hosts LikesFragment in the fragment container of the shared diese_activity layout, with an up
 * button and the activity title, and is marked as requiring the PIN code.
 */
package com.evnerel.dieselist;

import com.evnerel.dieselist.fragment.LikesFragment;
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations;

@ActivityAnnotations.ActivityAnnotation(actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle, contentViewIdentifier = R.layout.diese_activity, fragmentContainerIdentifier = R.id.fragmentContainer, fragmentClass = LikesFragment.class)
public class LikesActivity
    extends DieselistActivity
    implements DieselistApplication.RequiresPinCode
{

}
