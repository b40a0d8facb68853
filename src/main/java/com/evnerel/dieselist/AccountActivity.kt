package com.evnerel.dieselist

import com.evnerel.dieselist.fragment.AccountFragment
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations

/**
 * The account settings: edit the profile, change the password, merge or delete the account.
 */
@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.diese_activity, fragmentClass = AccountFragment::class, fragmentContainerIdentifier = R.id.fragmentContainer, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle)
class AccountActivity : DieselistActivity(), DieselistApplication.RequiresPinCode
