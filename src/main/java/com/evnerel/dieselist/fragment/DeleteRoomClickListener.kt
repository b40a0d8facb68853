/*
 * Deletes a chat group when its dialog button is pressed, using a chain of one-shot Firebase
 * reads. It first reads the room's members, removes the room from each member's "rooms" list and
 * deletes the members node. It then reads the room's messages to delete their stored pictures
 * before removing the messages and the room itself. Navigation back to HomeActivity happens right
 * after the message read is registered, so the deletes in that inner callback finish after the
 * screen has moved on.
 */
package com.evnerel.dieselist.fragment

import android.content.DialogInterface
import android.content.Intent
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.evnerel.dieselist.HomeActivity
import com.smartnsoft.droid4me.app.ActivityController
import com.smartnsoft.droid4me.app.Smartable

internal class DeleteRoomClickListener(val fragment : ChatDetailInformationFragment) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        //remove room from every user
        fragment.currentMembers?.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Each child key of the members snapshot is used as a user id, and the room is
                // unlinked under users/<id>/rooms.
                dataSnapshot.children.forEach { data ->
                    fragment.users?.child(data.key ?: "")?.child("rooms")
                        ?.child(fragment.currentRoom?.key ?: "")
                        ?.removeValue()
                }

                //delete members
                FirebaseDatabase.getInstance().reference.root.child(
                    "chat"
                ).child("members").child(fragment.roomKey ?: "").removeValue()

                //go through every message with image and remove picture associated
                val storage = FirebaseStorage.getInstance()
                fragment.currentMessages?.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(mainSnapshot: DataSnapshot) {
                        for (message in mainSnapshot.children) {
                            val type = message.child("mime_type")
                            // Only messages whose mime_type is JPEG or PNG have a stored picture
                            // to delete; other messages are skipped.
                            if ( type.value == "image/jpeg" || type.value == "image/png") {
                                // The object path is chat/rooms/<room key>/media/<message
                                // key>.jpeg under the bucket root.
                                val pictureRef = storage.getReferenceFromUrl("gs://sample-bucket.example")
                                    .child("chat/rooms/" +
                                            fragment.currentRoom?.key?.toString() + "/media/" +
                                            message.key?.toString() + ".jpeg")
                                pictureRef.delete()
                            }

                        }

                        // Messages and the room node are removed only after every picture delete
                        // has been requested, so the loop still sees all messages.
                        fragment.currentMessages?.removeValue()
                        fragment.currentRoom?.removeValue()

                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                        if (Smartable.log.isErrorEnabled)
                        Smartable.log.error("An error occurred with firebase", databaseError.toException())
                        ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException())
                    }
                })

                // This runs without waiting for the messages callback above, which fires later.
                di.dismiss()
                fragment.startActivity(Intent(fragment.activity, HomeActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .putExtra(HomeActivity.FRAGMENT_INDEX_TO_SLIDE_EXTRA, HomeActivity.CHAT_FRAGMENT_INDEX) )
                fragment.activity?.finish()
            }

            // If the members read fails, nothing is deleted; the error is logged and reported.
            override fun onCancelled(databaseError: DatabaseError) {
                if (Smartable.log.isErrorEnabled)
                    Smartable.log.error("An error occurred with firebase", databaseError.toException())
                ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException())
            }
        })

    }
}
