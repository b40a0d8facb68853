/*
 * Negative-button handler that does nothing but dismiss the dialog it belongs to.
 */
package com.evnerel.dieselist.fragment

import android.content.DialogInterface

internal object CancelDialogListener : DialogInterface.OnClickListener {

  override fun onClick(di: DialogInterface, i: Int) {
    di.dismiss()
  }
}
