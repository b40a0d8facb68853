/*
 * Hosts GradeFragment in the fragment container of the shared diese_activity layout, with an up
 * button and the activity title, and is marked as requiring the PIN code; Back keeps the inherited
 * behavior.
 */
package com.evnerel.dieselist;

import com.evnerel.dieselist.fragment.GradeFragment;
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations;

@ActivityAnnotations.ActivityAnnotation(actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle, contentViewIdentifier = R.layout.diese_activity, fragmentContainerIdentifier = R.id.fragmentContainer,
    fragmentClass = GradeFragment.class)
public class GradeActivity
    extends DieselistActivity
    implements DieselistApplication.RequiresPinCode
{

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
}
