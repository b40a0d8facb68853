/*
 * Dialog button listener that dismisses the AlertDialog held in a shared Ref.ObjectRef.
 */
package com.evnerel.dieselist.fragment

import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import kotlin.jvm.internal.Ref

internal class DismissAlertListener(private val simpleAlert: Ref.ObjectRef<*>) : DialogInterface.OnClickListener {

    /**
     * The ref is read only at click time, so it can be filled after this listener is created.
     */
    override fun onClick(
            dialog: DialogInterface,
            which: Int
    ) {
        (simpleAlert.element as AlertDialog).dismiss()
    }
}
