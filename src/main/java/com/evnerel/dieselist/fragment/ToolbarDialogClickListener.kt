/*
 * On click, opens the action bottom dialog and wires its buttons to ToolbarDialogActions for the
 * hosting ActionDetailFragment.
 */
package com.evnerel.dieselist.fragment

import android.view.View

internal class ToolbarDialogClickListener(val outer: ActionDetailFragment) : View.OnClickListener {

  override fun onClick(view: View) {
    DieseListBottomDialogFragment().compute(DialogType.Action, ToolbarDialogActions(this)).show(outer.activity?.supportFragmentManager, "addConfirmation")
  }
}
