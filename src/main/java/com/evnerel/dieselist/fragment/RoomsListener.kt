/*
 * Reacts to a room's value change in Firebase by recording the room key and snapshot, then
 * attaching listeners to that room's members node. A single read goes to SetUpRoomListener,
 * ongoing child changes go to MemberChildListener, and the current user's own member entry goes to
 * UnreadMessageListener. Each helper receives this object, so they share its fragment, wrapper,
 * snapshot and references. Cancellation is logged and reported to the app's exception handler.
 */
package com.evnerel.dieselist.fragment

import androidx.preference.PreferenceManager
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.evnerel.dieselist.LogInActivity
import com.smartnsoft.droid4me.app.ActivityController
import com.smartnsoft.droid4me.app.Smartable

class RoomsListener (val fragment: ChatFragment, val roomBusinessObjectWrapper: ChatFragment.RoomBusinessObjectWrapper, val roomKey: String?, val members: DatabaseReference, val users: DatabaseReference) : ValueEventListener {

    /**
     * Holds the latest room snapshot; set before any helper listener is attached.
     */
    var dataSnapshotOfRoom: DataSnapshot? = null

    override fun onDataChange(aDataSnapshotOfRoom: DataSnapshot) {
        if (log.isDebugEnabled) {
            log.debug("OnDataChange - rooms")
        }

        // The key is stored on the wrapper even when it is null.
        roomBusinessObjectWrapper.roomKey = roomKey
        dataSnapshotOfRoom = aDataSnapshotOfRoom
        val setUpRoomListener: SetUpRoomListener = SetUpRoomListener(this)
        val unreadMessageListener: UnreadMessageListener = UnreadMessageListener(this)

        val memberChildEventListener: MemberChildListener = MemberChildListener(this)

        // Without a room key, only the key and snapshot are recorded and no listeners are
        // attached.
        if (roomKey != null) {
            // Each onDataChange call attaches a new set of these listeners.
            members.child(roomKey).child("members").addListenerForSingleValueEvent(setUpRoomListener)
            members.child(roomKey).child("members").addChildEventListener(memberChildEventListener)

            val activity = fragment.activity
            if (activity != null) {
                // The current user's entry is watched only while the fragment's activity exists
                // and is not destroyed; its id comes from the default shared preferences.
                if (!activity.isDestroyed) {
                    members.child(roomKey).child("members").child(LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(activity)).toString()).addValueEventListener(unreadMessageListener)
                }
            }
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {
        if (log.isErrorEnabled) {
            log.error("An error occurred while try to add listener to the room with key :' " + roomKey + "'", databaseError.toException())
        }
        // Passed to the app's exception handler in addition to logging.
        ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException())
    }

    companion object {
        private val log = Smartable.log
    }
}
