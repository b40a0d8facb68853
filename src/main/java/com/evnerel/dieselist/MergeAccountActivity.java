/*
 * Declares, through the annotation, a screen that shows MergeAccountFragment in the
 * fragmentContainer of diese_activity, with an up arrow and the activity title, and implements
 * DieselistApplication's RequiresPinCode marker.
 */
package com.evnerel.dieselist;

import com.evnerel.dieselist.fragment.MergeAccountFragment;
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations;

@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.diese_activity, fragmentContainerIdentifier = R.id.fragmentContainer, fragmentClass = MergeAccountFragment.class, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle)
public class MergeAccountActivity extends DieselistActivity implements DieselistApplication.RequiresPinCode {
}
