/*
 * Declares the profile screen through the droid4me annotation: a layout without a toolbar,
 * ProfileFragment placed in fragmentContainer, the activity title in the action bar and an up
 * button. It implements the RequiresPinCode interface of DieselistApplication, and it returns TOP
 * as its dragger position.
 */
package com.evnerel.dieselist

import com.github.ppamorim.dragger.DraggerPosition
import com.evnerel.dieselist.fragment.ProfileFragment
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations

/**
 * The toolbar id comes from the fr.evnerel.dieselist R class, not from this package's R.
 */
@ActivityAnnotations.ActivityAnnotation(
        contentViewIdentifier = R.layout.diese_activity_without_toolbar,
        fragmentContainerIdentifier = R.id.fragmentContainer,
        fragmentClass = ProfileFragment::class,
        actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle,
        actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp,
        toolbarIdentifier = fr.evnerel.dieselist.R.id.toolbar
)
class ProfileActivity : DieselistActivity(), DieselistApplication.RequiresPinCode{

    override fun getDraggerPosition(): DraggerPosition = DraggerPosition.TOP

}
