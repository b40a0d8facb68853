/*
 * Chooses the edge the screen slides from according to the folder extra it was started with,
 * hosting AddFolderFragment as the annotation declares.
 */
package com.evnerel.dieselist

import com.github.ppamorim.dragger.DraggerPosition
import com.evnerel.dieselist.fragment.AddFolderFragment
import com.evnerel.dieselist.viewmodel.FolderViewModel
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations

@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.diese_activity, fragmentClass = AddFolderFragment::class, fragmentContainerIdentifier = R.id.fragmentContainer, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle)
class AddFolderActivity : DieselistActivity() {

    /**
     * A folder extra with a non-null key gives TOP; no extra, or one whose key is null, gives
     * RIGHT.
     */
    override fun getDraggerPosition(): DraggerPosition {
            val folder = intent.getSerializableExtra("folderExtra") as FolderViewModel?
            if (folder?.key != null) {
                return DraggerPosition.TOP
            }
            return DraggerPosition.RIGHT
        }
}
