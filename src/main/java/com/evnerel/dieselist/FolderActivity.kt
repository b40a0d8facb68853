package com.evnerel.dieselist

import com.github.ppamorim.dragger.DraggerPosition
import com.evnerel.dieselist.fragment.FolderFragment
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations

/**
 * The toolbar id comes from fr.evnerel.dieselist.R, unlike the layout, which comes from this
 * package's R. The class is marked RequiresPinCode.
 */
@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.diese_activity_without_toolbar, fragmentClass = FolderFragment::class, fragmentContainerIdentifier = R.id.fragmentContainer, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle, toolbarIdentifier = fr.evnerel.dieselist.R.id.toolbar)
class FolderActivity : DieselistActivity(), DieselistApplication.RequiresPinCode {

    override fun getDraggerPosition(): DraggerPosition = DraggerPosition.RIGHT
}
