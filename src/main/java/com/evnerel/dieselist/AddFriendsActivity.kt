/*
 * Declares, only through its annotation, a screen hosting AddsFriendsFragment in the shared
 * toolbar layout; all behaviour is inherited from DieselistActivity unchanged.
 */
package com.evnerel.dieselist

import com.evnerel.dieselist.fragment.AddsFriendsFragment
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations

@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.diese_activity, fragmentClass = AddsFriendsFragment::class, fragmentContainerIdentifier = R.id.fragmentContainer, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle)
class AddFriendsActivity : DieselistActivity()
