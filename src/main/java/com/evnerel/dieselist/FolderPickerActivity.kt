/*
 * Hosts FolderPickerFragment in the same layout as ActionActivity, but through DieselistActivity,
 * so the dragger position is supplied by the override below.
 */
package com.evnerel.dieselist

import com.github.ppamorim.dragger.DraggerPosition
import com.evnerel.dieselist.fragment.FolderPickerFragment
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations

@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.action_activity, fragmentClass = FolderPickerFragment::class, fragmentContainerIdentifier = R.id.fragmentContainer, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle)
class FolderPickerActivity : DieselistActivity() {

    /**
     * Always slides from the right, whatever extras the intent carries.
     */
    override fun getDraggerPosition(): DraggerPosition = DraggerPosition.RIGHT
}
