/*
 * Dialog button handler that only dismisses the dialog it belongs to.
 */
package com.evnerel.dieselist.fragment

import android.content.DialogInterface

internal object BottomButtonDismissListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        di.dismiss()
    }
}
