/*
 * Shows SearchFragment in the fragmentContainer of its own search_activity layout, with an up
 * arrow and the activity title, and implements DieselistApplication's RequiresPinCode marker.
 */
package com.evnerel.dieselist;

import com.evnerel.dieselist.fragment.SearchFragment;
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations;

@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.search_activity, fragmentContainerIdentifier = R.id.fragmentContainer, fragmentClass = SearchFragment.class, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle)
public class SearchActivity extends DieselistActivity implements DieselistApplication.RequiresPinCode {
}
