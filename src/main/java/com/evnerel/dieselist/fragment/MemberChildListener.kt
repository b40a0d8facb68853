/*
 * Tracks a room's members and shows whether another member is typing. Of the ChildEventListener
 * callbacks, only onChildChanged and onCancelled act. When a member's child changes, the code
 * looks up that member's record under chat/users. It then writes isWriting and currentUserTyping
 * into the room's wrapper in RoomsListener. Finally it refreshes the row whose key is roomKey.
 */
package com.evnerel.dieselist.fragment

import androidx.preference.PreferenceManager
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.evnerel.dieselist.LogInActivity
import com.smartnsoft.droid4me.app.ActivityController
import com.smartnsoft.droid4me.app.Smartable

internal class MemberChildListener(private val roomsListener: RoomsListener) : ChildEventListener {

    /**
     * Additions, removals and moves are ignored. Only a change to an existing member's entry can
     * update the typing state.
     */
    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {}

    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
        val activity = roomsListener.fragment.activity
        activity?.apply {
            // The callback can fire after the activity is gone, so the view update is skipped in
            // that case.
            if (!this.isDestroyed) {
                // The current user's own entry is skipped, so the row never reports the local user
                // as typing.
                if (dataSnapshot.key != LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(this)).toString()) {
                    val database = FirebaseDatabase.getInstance()
                    val users = database.reference.root.child("chat").child("users")
                    // A one-time read of the member's user node supplies the nickname to show.
                    users.child(dataSnapshot.key.orEmpty()).addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(userDataSnapshot: DataSnapshot) {
                            if (Smartable.log.isDebugEnabled) {
                                Smartable.log.debug("OnDataChange - unread message ")
                            }
                            // isWriting comes from the changed member snapshot, not from the user
                            // node, and is false when is_writing is absent. For example, member 42
                            // with is_writing true and nickname "Ana" gives isWriting true and
                            // currentUserTyping "Ana".
                            roomsListener.roomBusinessObjectWrapper.isWriting = if (dataSnapshot.child("is_writing").value != null) dataSnapshot.child("is_writing").value as Boolean else false
                            roomsListener.roomBusinessObjectWrapper.currentUserTyping = userDataSnapshot.child("nickname").value as String?
                            val position = roomsListener.fragment.smartRecyclerAdapter?.getItemPositionByKey(roomsListener.roomKey)
                            // If the adapter is null, or no position is found for roomKey, no row
                            // is refreshed.
                            position?.let { roomsListener.fragment.smartRecyclerAdapter?.notifyItemChanged(it) }
                        }

                        override fun onCancelled(databaseError: DatabaseError) {
                            if (Smartable.log.isErrorEnabled) {
                                Smartable.log.error("An error occurred while try to add listener to the members with key :' " + roomsListener.roomKey + "'")
                            }
                            ActivityController.getInstance().exceptionHandler.reportIssueIfNecessary(true, databaseError.toException())
                        }
                    })
                }
            }
        }
    }

    override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

    /**
     * This handles failure of the member listener itself. The nested user read has its own
     * identical handler above.
     */
    override fun onCancelled(databaseError: DatabaseError) {
        if (Smartable.log.isErrorEnabled) {
            Smartable.log.error("An error occurred while try to add listener to the members with key :' " + roomsListener.roomKey + "'")
        }
        ActivityController.getInstance().exceptionHandler.reportIssueIfNecessary(true, databaseError.toException())
    }

}
