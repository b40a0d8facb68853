/*
 * Opens DieseMapActivity when the view is tapped, passing the wrapper's diese object under
 * ActionDetailFragment.DIESE_EXTRA.
 */
package com.evnerel.dieselist.fragment

import android.app.Activity
import android.content.Intent
import android.view.View
import com.evnerel.dieselist.DieseMapActivity
import java.io.Serializable

internal class DieseMapClickListener(private val activity: Activity, private val businessObject: ActionDetailFragment.DieseBusinessWrapper) : View.OnClickListener {

  override fun onClick(view: View) {
    // A null diese passes through the cast as a null extra; a non-null value that is not
    // Serializable throws ClassCastException.
    activity.startActivity(Intent(activity, DieseMapActivity::class.java).putExtra(ActionDetailFragment.DIESE_EXTRA, businessObject.diese as Serializable?))
  }
}
