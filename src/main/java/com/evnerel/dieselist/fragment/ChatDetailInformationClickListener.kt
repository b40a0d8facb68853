/*
 * Opens a bottom-sheet action dialog for a chat's information screen, reading and updating state
 * held on ChatDetailInformationFragment. For one-to-one rooms, the room status and two block flags
 * pick a DialogType. The dialog's buttons then lead to message deletion, blocking or unblocking
 * through FirebaseController, reporting, or room deletion. After each block or unblock call, the
 * fragment's isBlocked is set locally so the next click picks the matching dialog.
 */
package com.evnerel.dieselist.fragment

import android.content.DialogInterface
import android.view.View

import com.evnerel.dieselist.R
import com.evnerel.dieselist.firebase.FirebaseController
import com.evnerel.dieselist.viewmodel.RoomType

class ChatDetailInformationClickListener(private val fragment: ChatDetailInformationFragment) : View.OnClickListener {

    override fun onClick(view: View?) {
        fragment.apply {
            if (RoomType.ONE_TO_ONE.name == roomType) {
                // Only an active (1) or pending (-1) room offers the block/unblock actions
                val dialogType = when {
                    listOf(1L, -1L).contains(status) -> {
                        // Comparing with false sends both a true and a null hasBeenBlocked to
                        // BlockedContact. For example, status 1 with hasBeenBlocked false and
                        // isBlocked true gives UnBlockContact.
                        if (hasBeenBlocked == false) {
                            when {
                                isBlocked == true -> {
                                    DialogType.UnBlockContact
                                }
                                else -> {
                                    DialogType.InfoContact
                                }
                            }
                        }
                        else DialogType.BlockedContact
                    }
                    else -> DialogType.BlockedContact
                }

                // The built dialog is stored on the fragment so the show call after this block can
                // reach it.
                adminDialogBottomFragment = DieseListBottomDialogFragment().compute(dialogType, object : DialogActionProvider {

                    override fun onButtonOneClick() {
                        deleteMessages()
                    }

                    override fun onButtonTwoClick() {

                        // Only InfoContact blocks, and only after a confirmation dialog, whose
                        // callback also sets isBlocked. UnBlockContact and BlockedContact both
                        // unblock at once without confirmation.
                        when (dialogType) {
                            DialogType.InfoContact -> {
                                fragment.onDialogBottomButtonClick(context,
                                        R.string.Dialog_button_block,
                                        R.string.Dialog_button_block_message,
                                        DialogInterface.OnClickListener { dialog, which ->
                                            FirebaseController.blockUser(roomKey, dieserId, otherDieserId)
                                            isBlocked = true
                                        })
                            }

                            else -> {
                                FirebaseController.unBlockUser(roomKey, dieserId, otherDieserId)
                                isBlocked = false
                            }
                        }
                    }

                    override fun onButtonThreeClick() {
                        fragment.onDialogBottomButtonClick(context,
                                R.string.Dialog_button_report,
                                R.string.Dialog_button_report_message,
                                ReportUserClickListener(fragment))
                    }

                    override fun onButtonDeleteClick() {
                        fragment.deleteRoom(context, R.string.Dialog_button_deleteContact, R.string.ChatDetailInformation_delete_conversation_message)
                    }
                })
            }
            // This runs for every room type. Outside one-to-one rooms nothing is built above, so
            // it shows whatever dialog the fragment already holds, or nothing if that is null.
            adminDialogBottomFragment?.show(fragmentManager, "chatInformation")
        }
    }
}
