/*
 * Dialog button handler for the leave prompt that only dismisses the dialog.
 */
package com.evnerel.dieselist.fragment

import android.content.DialogInterface

internal object LeaveGroupDismissListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        di.dismiss()
    }
}
