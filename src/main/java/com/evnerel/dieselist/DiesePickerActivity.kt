package com.evnerel.dieselist

import com.evnerel.dieselist.fragment.DiesePickerFragment
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations

/**
 * Picks a diese.
 */
@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.search_activity, fragmentClass = DiesePickerFragment::class, fragmentContainerIdentifier = R.id.fragmentContainer, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle)
class DiesePickerActivity : DieselistActivity(), DieselistApplication.RequiresPinCode
