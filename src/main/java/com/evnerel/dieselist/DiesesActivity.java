/*
 * Hosts ActionDetailFragment in the diese_activity layout with an up arrow and a title, and marks
 * itself as requiring a PIN code through DieselistApplication.RequiresPinCode.
 */
package com.evnerel.dieselist;

import android.os.Build;
import android.os.Bundle;
import android.transition.Explode;

import com.evnerel.dieselist.fragment.ActionDetailFragment;
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations;

@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.diese_activity, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp, actionBarTitleBehavior =
    ActivityAnnotations.ActionBarTitleBehavior.UseTitle, fragmentContainerIdentifier = R.id.fragmentContainer, fragmentClass = ActionDetailFragment.class)
public class DiesesActivity extends DieselistActivity implements DieselistApplication.RequiresPinCode {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /* (non-Javadoc)
   * @see com.evnerel.dieselist.DieselistActivity#onFulfillDisplayObjects()
   */
  @Override
  public void onFulfillDisplayObjects() {
    super.onFulfillDisplayObjects();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().setExitTransition(new Explode());
    }
  }

  /**
   * Without the super call, the base class never looks up the dragger or toolbar. Both stay null,
   * and back presses reach the default back behaviour.
   */
  @Override
  public void onRetrieveDisplayObjects() {
    // Does nothing
  }
}
