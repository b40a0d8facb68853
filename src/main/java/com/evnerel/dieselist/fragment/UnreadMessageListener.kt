/*
 * Attached to the current user's member entry of one room, it writes two fields into the room's
 * shared wrapper at every change and redraws the row found by the room key. A cancelled listen is
 * logged and passed to the app's exception handler, and the wrapper keeps its last values.
 */
package com.evnerel.dieselist.fragment

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.smartnsoft.droid4me.app.ActivityController
import com.smartnsoft.droid4me.app.Smartable

/**
 * Follows the current user's member entry of a room: its unread message count and whether the
 * room is muted, and redraws the room row on every change. Missing values count as 0 and false.
 */
internal class UnreadMessageListener(private val roomsListener: RoomsListener) : ValueEventListener {

    override fun onDataChange(memberSnapshot: DataSnapshot) {
        val wrapper = roomsListener.roomBusinessObjectWrapper
        // Reading it as a Number accepts both whole and decimal values; for example, 3.0 becomes
        // 3.
        wrapper.unreadMessageCount = (memberSnapshot.child("unread_message").value as Number?)?.toLong() ?: 0L
        // A value that is not a boolean makes this cast throw.
        wrapper.hasMuted = memberSnapshot.child("has_muted").value as Boolean? ?: false
        val adapter = roomsListener.fragment.smartRecyclerAdapter
        // Nothing is redrawn when the adapter is null or the key is no longer listed.
        adapter?.getItemPositionByKey(roomsListener.roomKey)?.let { adapter.notifyItemChanged(it) }
    }

    override fun onCancelled(databaseError: DatabaseError) {
        if (Smartable.log.isErrorEnabled) {
            Smartable.log.error("An error occurred while try to read the unread messages of the room with key :' " + roomsListener.roomKey + "'", databaseError.toException())
        }
        ActivityController.getInstance().exceptionHandler.reportIssueIfNecessary(true, databaseError.toException())
    }
}
