/*
 * On click, shows an ExtraDialogFragment whose arguments carry the given accessories list, through
 * the activity's framework fragment manager.
 */
package com.evnerel.dieselist.fragment

import android.app.Activity
import android.os.Bundle
import android.view.View
import java.io.Serializable
import java.util.ArrayList

internal class ExtraDialogClickListener(private val accessoriesExtras: ArrayList<*>, private val activity: Activity) : View.OnClickListener {

  override fun onClick(view: View) {
    val categoryFragment = ExtraDialogFragment()
    val bundle = Bundle()
    // ArrayList is Serializable, so this cast succeeds; the dialog has to read the same key.
    bundle.putSerializable("list_extra_extra", accessoriesExtras as Serializable)
    categoryFragment.arguments = bundle
    categoryFragment.show(activity.fragmentManager, "ExtraDialogFragment")
  }
}
