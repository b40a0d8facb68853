/*
 * Applies a style picked in a dialog list to AddActionFragment, matching the clicked label against
 * the style extras, then closing the dialog.
 */
package com.evnerel.dieselist.fragment

import android.content.DialogInterface
import com.evnerel.dieselist.viewmodel.Extras

internal class AddActionFragmentStyleClickListener internal constructor(private val styles: MutableList<Extras.Extra>, private val fragment: AddActionFragment, private val styleLabel: ArrayList<String>) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        var extra: Extras.Extra? = null
        val selected = styleLabel[i]
        for (aStyle in styles) {
            if (selected == aStyle.label) {
                extra = aStyle
                break
            }
        }
        fragment.style?.text = extra?.label
        // With no matching label the view is cleared and an empty id stored; with duplicate labels
        // the first extra wins.
        fragment.actionViewModel?.style = extra?.id ?: ""
        fragment.styleChosen = i
        di.dismiss()
    }
}
