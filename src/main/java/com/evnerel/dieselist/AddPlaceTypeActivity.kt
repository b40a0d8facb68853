package com.evnerel.dieselist

import com.evnerel.dieselist.fragment.AddPlaceTypeFragment
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations

/**
 * Picks the place type of an action; the choice comes back in the "extras" extra.
 */
@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.diese_activity, fragmentClass = AddPlaceTypeFragment::class, fragmentContainerIdentifier = R.id.fragmentContainer, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle)
class AddPlaceTypeActivity : DieselistActivity()
