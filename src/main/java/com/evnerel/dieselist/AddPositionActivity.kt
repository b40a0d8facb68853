package com.evnerel.dieselist

import com.evnerel.dieselist.fragment.AddPositionFragment
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations

/**
 * Picks the positions of an action; the choice comes back in the "extras" extra.
 */
@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.diese_activity, fragmentClass = AddPositionFragment::class, fragmentContainerIdentifier = R.id.fragmentContainer, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle)
class AddPositionActivity : DieselistActivity()
