/*
 * When deletion is confirmed, asks FirebaseController to delete the current action within its
 * folder, using keys read from the detail fragment three links up.
 */
package com.evnerel.dieselist.fragment

import android.content.DialogInterface
import com.evnerel.dieselist.firebase.FirebaseController

internal class DeleteConfirmListener(val outer: ToolbarDialogActions) : DialogInterface.OnClickListener {

  override fun onClick(di: DialogInterface, i: Int) {

    FirebaseController.deleteAction(outer.outer.outer.folderViewModel?.key, outer.outer.outer.actionViewModel?.key).subscribe(DeleteSubscriber(this))

  }
}
