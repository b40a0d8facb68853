/*
 * Removes the current dieser from a chat group when the leave button is pressed. A one-shot read
 * of the members node decides the path. A sole member triggers the fragment's delete-room flow
 * instead. Otherwise another member is made admin, the dieser is removed from the members and from
 * their own rooms list, a "leave_group" message is pushed, and the app returns to HomeActivity's
 * chat tab.
 */
package com.evnerel.dieselist.fragment

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.evnerel.dieselist.HomeActivity
import com.evnerel.dieselist.R
import com.evnerel.dieselist.viewmodel.ChatMessage
import com.smartnsoft.droid4me.support.v4.app.SmartFragment
import java.util.Date

internal class LeaveGroupClickListener(val fragment : ChatDetailInformationFragment, val context : Context) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        fragment.currentMembers?.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(data: DataSnapshot) {
                val dataSnapShot : DataSnapshot = data
                // When the leaver is the last member, the group is handed to fragment.deleteRoom
                // with the delete-group strings instead of being left empty.
                if (dataSnapShot.childrenCount == 1L) {
                    fragment.deleteRoom(context, R.string.Dialog_button_deleteGroup, R.string.Dialog_button_deleteGroup_last_dieser)
                } else {
                    //look for first element that is not current dieser and make that element admin
                    for (member in dataSnapShot.children) {

                        // The first member in snapshot order whose key differs from dieserId gets
                        // is_admin set to true, whether or not the leaver was admin; the break
                        // limits this to one member.
                        if (member.key != fragment.dieserId) {
                            member.key?.let { key -> fragment.currentMembers?.child(key)?.child("is_admin")?.setValue(true) }
                            break
                        }
                    }


                    //remove this dieser from members of chat
                    if (fragment.dieserId != null) {
                        // Both sides of the membership are removed: the member entry in the room
                        // and the room entry under users/<dieserId>/rooms.
                        fragment.currentMembers?.child(fragment.dieserId!!)?.removeValue()
                        fragment.currentRoom?.key?.let { key -> fragment.users?.child(fragment.dieserId!!)?.child("rooms")?.child(key)?.removeValue() }

                        //add entry that states dieser left group
                        val chatMessage = ChatMessage(
                            "",
                            fragment.dieserId!!.toLong(),
                            Date().time,
                            "leave_group"
                        )
                        // The message is pushed under a new key; building it calls toLong on
                        // dieserId, which throws NumberFormatException if the id isn't numeric.
                        FirebaseDatabase.getInstance().reference.root.child(
                            "chat"
                        ).child("messages").child(fragment.roomKey ?: "").push().updateChildren(chatMessage.toMap())
                        di.dismiss()
                        // Navigation runs only while the fragment has an activity; the extra tells
                        // HomeActivity to show its chat fragment, then this activity finishes.
                        fragment.activity?.let { activity ->
                            run {
                                fragment.startActivity(
                                    Intent(
                                        activity,
                                        HomeActivity::class.java
                                    ).addFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                    )
                                        .putExtra(
                                            HomeActivity.FRAGMENT_INDEX_TO_SLIDE_EXTRA,
                                            HomeActivity.CHAT_FRAGMENT_INDEX
                                        )
                                )
                                fragment.activity?.finish()
                            }
                        }
                    }
                }
            }

            // A failed read is only logged: nobody is promoted or removed, and the dialog is not
            // dismissed here.
            override fun onCancelled(databaseError: DatabaseError) {
                if (SmartFragment.log.isErrorEnabled)
                    SmartFragment.log.error("An error occurred while try to leave group", databaseError.toException())

            }
        })

    }
}
