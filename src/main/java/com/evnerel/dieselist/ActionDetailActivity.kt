package com.evnerel.dieselist

import com.evnerel.dieselist.fragment.ActionDetailFragment
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations

/**
 * One action's detail, from the "actionExtra" and "folderExtra" extras.
 */
@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.diese_activity, fragmentClass = ActionDetailFragment::class, fragmentContainerIdentifier = R.id.fragmentContainer, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle)
class ActionDetailActivity : DieselistActivity(), DieselistApplication.RequiresPinCode
