/*
 * Declares the share-profile screen only through the annotation: the diese_activity layout with
 * ShareProfileFragment in fragmentContainer, the activity title in the action bar and an up
 * button.
 */
package com.evnerel.dieselist

import com.evnerel.dieselist.fragment.ShareProfileFragment
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations

/**
 * Activity : Share the profile
 *
 * @see ShareProfileFragment
 */
@ActivityAnnotations.ActivityAnnotation (
        contentViewIdentifier = R.layout.diese_activity,
        fragmentContainerIdentifier = R.id.fragmentContainer,
        fragmentClass = ShareProfileFragment::class,
        actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle,
        actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp
)
class ShareProfileActivity : DieselistActivity()
