package com.evnerel.dieselist

import com.evnerel.dieselist.fragment.AddRoomFragment
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations

/**
 * Shares an action, creates a group, adds members or a friend, as the extras say.
 */
@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.diese_activity, fragmentClass = AddRoomFragment::class, fragmentContainerIdentifier = R.id.fragmentContainer, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle)
class AddRoomActivity : DieselistActivity()
