/*
 * Hosts AskForTutorialFragment in the toolbar-less layout and keeps the user on it by swallowing
 * the back key.
 */
package com.evnerel.dieselist

import com.evnerel.dieselist.fragment.AskForTutorialFragment
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations

@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.diese_activity_without_toolbar, fragmentClass = AskForTutorialFragment::class, fragmentContainerIdentifier = R.id.fragmentContainer, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle)
class AskForTutorialActivity : DieselistActivity() {
    /**
     * Not calling super means the back key neither finishes the activity nor pops anything; the
     * screen has to be left from code.
     */
    override fun onBackPressed() {
        //prevent leaving the activity
    }
}
