/*
 * Supplies the bottom-dialog callbacks for an action, reaching ActionDetailFragment through
 * outer.outer. Button one opens AddRoomActivity in SHARE_ACTION mode with the current action and
 * folder. Button two opens AddActionActivity with the same two models. Delete asks for
 * confirmation before DeleteConfirmListener acts, and button three does nothing.
 */
package com.evnerel.dieselist.fragment

import android.app.AlertDialog
import android.content.Intent
import com.evnerel.dieselist.AddActionActivity
import com.evnerel.dieselist.AddRoomActivity
import com.evnerel.dieselist.R
import java.io.Serializable

internal class ToolbarDialogActions(val outer: ToolbarDialogClickListener) : DialogActionProvider {

  override fun onButtonOneClick() {
    // Either model may still be null; the Serializable? casts then put a null extra.
    outer.outer.startActivity(Intent(outer.outer.activity, AddRoomActivity::class.java)
        .putExtra("actionExtra", outer.outer.actionViewModel as Serializable?)
        .putExtra("folderExtra", outer.outer.folderViewModel as Serializable?)
        .putExtra(AddRoomFragment.ROOM_MODE_EXTRA, AddRoomFragment.RoomModeType.SHARE_ACTION as Serializable))
  }

  override fun onButtonThreeClick() {
  }

  override fun onButtonTwoClick() {
    outer.outer.startActivity(Intent(outer.outer.context, AddActionActivity::class.java).putExtra("folderExtra", outer.outer.folderViewModel as Serializable?)
        .putExtra("actionExtra", outer.outer.actionViewModel as Serializable?))

  }

  override fun onButtonDeleteClick() {
    val builder = AlertDialog.Builder(outer.outer.context)
    builder.setMessage(R.string.Action_delete_action)
    // Only the positive button starts the deletion chain through DeleteConfirmListener and
    // DeleteSubscriber.
    builder.setPositiveButton(android.R.string.ok, DeleteConfirmListener(this))
    builder.setNegativeButton(android.R.string.cancel, CancelDialogListener)
    builder.show()
  }
}
