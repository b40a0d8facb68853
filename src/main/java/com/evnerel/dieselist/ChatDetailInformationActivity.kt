package com.evnerel.dieselist

import com.evnerel.dieselist.fragment.ChatDetailInformationFragment
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations

/**
 * The information of a chat room, from the room key extra.
 */
@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.diese_activity, fragmentClass = ChatDetailInformationFragment::class, fragmentContainerIdentifier = R.id.fragmentContainer, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle)
class ChatDetailInformationActivity : DieselistActivity(), DieselistApplication.RequiresPinCode
