/*
 * Builds a one-to-one room's entry once the other member's user record has loaded. The name,
 * avatar, avatar timestamp and timestamp are read from the room snapshot kept by
 * RoomMembersListener, not from the loaded user record. The entry is added to the chat fragment's
 * list five parent hops away.
 */
package com.evnerel.dieselist.fragment

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.smartnsoft.droid4me.app.ActivityController

class UsersListener(val parent: RoomMembersListener) : ValueEventListener {
    override fun onDataChange(userDataSnapShot: DataSnapshot) {
        val roomBusinessObjectWrapper = parent.parent.parent.parent.parent.RoomBusinessObjectWrapper(
                roomKey = parent.roomDataSnapShot.key,
                name = parent.roomDataSnapShot.child("name").value as String?,
                avatar = (parent.roomDataSnapShot.child("avatar").value as String? ?: ""),
                avatarTimestamp = parent.roomDataSnapShot.child("avatar_timestamp").value.toString())
        roomBusinessObjectWrapper.timestamp = (parent.roomDataSnapShot.child("timestamp").value ?: 0L) as Long
        parent.parent.parent.parent.parent.wrappers.add(ChatFragment.RoomWrappers(roomBusinessObjectWrapper))
        parent.parent.parent.parent.parent.smartRecyclerAdapter?.wrappers = parent.parent.parent.parent.parent.wrappers
        parent.parent.parent.parent.parent.setRoomListener(parent.roomDataSnapShot.key)
        // The refresh is posted only when this room is the last one counted and the activity is
        // still alive.
        if (parent.parent.index[0].toLong() == parent.parent.childrenCount-1&& parent.parent.parent.parent.parent.activity != null && parent.parent.parent.parent.parent.activity?.isDestroyed == false) {
            parent.parent.parent.parent.parent.activity?.runOnUiThread(UsersRefreshRunnable(this))
        }
    }

    /**
     * A failed user read adds no entry and triggers no refresh.
     */
    override fun onCancelled(databaseError: DatabaseError) {
        ActivityController.getInstance().exceptionHandler.reportIssueIfNecessary(true, databaseError.toException())
    }
}
