package com.evnerel.dieselist

import com.evnerel.dieselist.fragment.DieseMapFragment
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations

/**
 * The map of a diese.
 */
@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.diese_activity, fragmentClass = DieseMapFragment::class, fragmentContainerIdentifier = R.id.fragmentContainer, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle)
class DieseMapActivity : DieselistActivity(), DieselistApplication.RequiresPinCode
