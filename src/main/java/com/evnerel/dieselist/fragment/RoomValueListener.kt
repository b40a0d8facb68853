/*
 * Turns one room's data into an entry for the chat fragment's room list. A shared counter,
 * index[0], is advanced on every callback. Because it is held in an IntArray, all listeners given
 * the same array update one value, and comparing it with childrenCount - 1 tells when the last
 * room has arrived. Group rooms are built here directly. One-to-one rooms are passed to
 * RoomMembersListener, which finds the other member before the entry is made. When a group room is
 * the last, RoomsRefreshRunnable updates the views on the UI thread.
 */
package com.evnerel.dieselist.fragment

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.evnerel.dieselist.viewmodel.RoomType
import com.smartnsoft.droid4me.app.ActivityController
import com.smartnsoft.droid4me.app.Smartable

class RoomValueListener(val parent: ComputeRoomsListener.RoomsRunnable, val index: IntArray, val childrenCount: Long) : ValueEventListener {
    override fun onDataChange(roomDataSnapShot: DataSnapshot) {
        // The counter is advanced before the activity check, so a room that arrives after the
        // activity is destroyed still counts toward childrenCount.
        index[0]++
        if (parent.parent.parent.activity != null && parent.parent.parent.activity?.isDestroyed == false) {
            // A missing type or one matching neither branch adds no entry, though the room was
            // counted.
            val typeRoom = roomDataSnapShot.child("type").value as String?
            when (typeRoom) {
                RoomType.GROUP.name -> {
                    val roomBusinessObjectWrapper = parent.parent.parent.RoomBusinessObjectWrapper(
                            roomKey = roomDataSnapShot.key,
                            name = roomDataSnapShot.child("name").value as String?, avatar = (roomDataSnapShot.child("avatar").value as String? ?: ""),
                            avatarTimestamp = roomDataSnapShot.child("avatar_timestamp").value.toString())
                    // A room without a stored timestamp gets 0.
                    roomBusinessObjectWrapper.timestamp = (roomDataSnapShot.child("timestamp").value ?: 0L) as Long
                    parent.parent.parent.wrappers.add(ChatFragment.RoomWrappers(roomBusinessObjectWrapper))
                    // The adapter is handed the fragment's own list, so later adds reach it
                    // without another assignment.
                    parent.parent.parent.smartRecyclerAdapter?.wrappers = parent.parent.parent.wrappers
                    parent.parent.parent.setRoomListener(roomDataSnapShot.key)
                    // Only group rooms check for the end here; one-to-one rooms check later, in
                    // RoomMembersListener or UsersListener.
                    if (index[0].toLong() == childrenCount - 1) {
                        parent.parent.parent.activity?.runOnUiThread(RoomsRefreshRunnable(this))
                    }
                }
                RoomType.ONE_TO_ONE.name -> {
                    FirebaseDatabase.getInstance().reference.root.child("chat").child("members")
                            .child(roomDataSnapShot.key ?: "").child("members")
                            .addListenerForSingleValueEvent(RoomMembersListener(this, roomDataSnapShot))
                }
            }
        }

    }

    /**
     * The read error is logged when error logging is on and is then passed to the shared exception
     * handler.
     */
    override fun onCancelled(error: DatabaseError) {
        if (Smartable.log.isErrorEnabled) {
            Smartable.log.error("Error while try to connect to the roomsUser", error.toException())
        }
        ActivityController.getInstance().exceptionHandler.reportIssueIfNecessary(true, error.toException())
    }
}
