/*
 * Shows RewardFragment in the toolbar-less diese_activity_without_toolbar layout with no up-arrow
 * behaviour and the activity title, and implements DieselistApplication's RequiresPinCode marker.
 */
package com.evnerel.dieselist;

import com.evnerel.dieselist.fragment.RewardFragment;
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations;

@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.diese_activity_without_toolbar, fragmentContainerIdentifier = R.id.fragmentContainer, fragmentClass = RewardFragment.class, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.None, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle)
public class RewardActivity extends DieselistActivity implements DieselistApplication.RequiresPinCode {

}
