/*
 * Builds the sheet in two steps: compute stores the type and the provider, then show displays it.
 * onCreateView turns the type into four label ids, and bind either hides a button or wires it to
 * one provider method. A sheet recreated without compute closes itself at once. The nullable show
 * extension lets callers skip the null check on the manager.
 */
package com.evnerel.dieselist.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentManager
import com.evnerel.dieselist.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Bottom sheet of actions. compute chooses the buttons from the dialog type and the provider that
 * runs them; a button with no label for the type is hidden. Every button closes the sheet.
 */
class DieseListBottomDialogFragment : BottomSheetDialogFragment() {

    /**
     * Null until compute is called. A null type maps to four zero labels, which leaves only the
     * cancel button.
     */
    private var dialogType: DialogType? = null
    private var actionProvider: DialogActionProvider? = null

    /**
     * Returns this so that the calls chain as compute(type, provider).show(manager, tag). It must
     * run before the sheet is created, because onCreate and onCreateView read both fields.
     */
    fun compute(dialogType: DialogType, actionProvider: DialogActionProvider): DieseListBottomDialogFragment {
        this.dialogType = dialogType
        this.actionProvider = actionProvider
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The provider can't be saved: a sheet recreated by the system has nothing to run.
        if (actionProvider == null) {
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.diese_list_bottom_dialog_fragment, container, false)
        // Labels of buttons one, two, three and delete; 0 hides the button.
        val labels = when (dialogType) {
            DialogType.BlockedContact -> intArrayOf(R.string.Dialog_button_deleteMessages, 0, R.string.Dialog_button_report, R.string.Dialog_button_deleteContact)
            DialogType.UnBlockContact -> intArrayOf(R.string.Dialog_button_deleteMessages, R.string.BottomDialog_unblock, R.string.Dialog_button_report, R.string.Dialog_button_deleteContact)
            DialogType.InfoContact -> intArrayOf(R.string.Dialog_button_deleteMessages, R.string.Dialog_button_block, R.string.Dialog_button_report, R.string.Dialog_button_deleteContact)
            DialogType.QuitOrDeleteGroup -> intArrayOf(R.string.Dialog_button_deleteMessages, R.string.BottomDialog_leaveGroup, 0, R.string.Dialog_button_deleteGroup)
            // For example, QuitGroup gives {leaveGroup, 0, 0, 0}: only buttonOne shows, labelled
            // "leave group", and it calls onButtonOneClick.
            DialogType.QuitGroup -> intArrayOf(R.string.BottomDialog_leaveGroup, 0, 0, 0)
            DialogType.NewContactOrGroup -> intArrayOf(R.string.Menu_AddFriends, R.string.Dialog_button_addGroup, 0, 0)
            DialogType.Action -> intArrayOf(R.string.BottomDialog_share, R.string.BottomDialog_edit, 0, R.string.BottomDialog_delete)
            DialogType.ActionSimple -> intArrayOf(R.string.BottomDialog_share, 0, 0, 0)
            DialogType.Folder -> intArrayOf(R.string.BottomDialog_edit, R.string.BottomDialog_delete, 0, 0)
            null -> intArrayOf(0, 0, 0, 0)
        }
        // Each lambda picks the provider method that its button triggers; the label array's index
        // and the button must stay paired.
        bind(view.findViewById(R.id.buttonOne), labels[0]) { it.onButtonOneClick() }
        bind(view.findViewById(R.id.buttonTwo), labels[1]) { it.onButtonTwoClick() }
        bind(view.findViewById(R.id.buttonThree), labels[2]) { it.onButtonThreeClick() }
        bind(view.findViewById(R.id.buttonDelete), labels[3]) { it.onButtonDeleteClick() }
        // Cancel only closes the sheet and never calls the provider.
        view.findViewById<View>(R.id.buttonCancel).setOnClickListener { dismiss() }
        return view
    }

    private fun bind(button: TextView, @StringRes label: Int, action: (DialogActionProvider) -> Unit) {
        if (label == 0) {
            button.visibility = View.GONE
            return
        }
        button.setText(label)
        button.setOnClickListener {
            // The sheet is dismissed first, and the action still runs on the provider held by this
            // instance. With no provider, a click only closes the sheet.
            dismiss()
            actionProvider?.let(action)
        }
    }
}

/**
 * Callers pass the fragment manager of an activity that may be gone; then nothing is shown.
 */
fun DieseListBottomDialogFragment.show(manager: FragmentManager?, tag: String?) {
    // Inside the check, the manager is smart-cast to non-null, so this call resolves to the member
    // show of the fragment and not back to this extension.
    if (manager != null) {
        show(manager, tag)
    }
}
