/*
 * Tutorial screen declared only through the annotation: diese_activity layout, TutorielFragment in
 * fragmentContainer, the activity title in the action bar and an up button.
 */
package com.evnerel.dieselist

import com.evnerel.dieselist.fragment.TutorielFragment
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations

@ActivityAnnotations.ActivityAnnotation(
        contentViewIdentifier = R.layout.diese_activity,
        fragmentContainerIdentifier = R.id.fragmentContainer,
        fragmentClass = TutorielFragment::class,
        actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle,
        actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp
)
class TutorielActivity : DieselistActivity()
