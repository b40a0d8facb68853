/*
 * Chooses the edge the screen slides from according to the extras it was started with, while the
 * layout and hosted fragment come from the annotation.
 */
package com.evnerel.dieselist

import com.github.ppamorim.dragger.DraggerPosition
import com.evnerel.dieselist.fragment.AddActionFragment
import com.evnerel.dieselist.viewmodel.ActionViewModel
import com.evnerel.dieselist.viewmodel.FolderViewModel
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations

@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.diese_activity, fragmentClass = AddActionFragment::class, fragmentContainerIdentifier = R.id.fragmentContainer, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle)
class AddActionActivity : DieselistActivity() {

    /**
     * TOP only when both the folder and the action extras are present and each has a non-null key;
     * a missing extra or a null key on either, such as a keyed folder with no action, gives RIGHT.
     */
    override fun getDraggerPosition(): DraggerPosition {
            val folder = intent.getSerializableExtra("folderExtra") as FolderViewModel?
            val action = intent.getSerializableExtra("actionExtra") as ActionViewModel?
            if (folder?.key != null && action?.key != null) {
                return DraggerPosition.TOP
            }
            return DraggerPosition.RIGHT
        }
}
