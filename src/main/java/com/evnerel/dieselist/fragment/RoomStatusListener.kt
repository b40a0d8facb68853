/*
 * Keeps one room row in step with Firebase. Every change of the room node copies its status into
 * the row's wrapper and then starts a one-time read of its members, so each status change also
 * triggers a fresh members read. That read finds the current user's entry, sets isAdmin and
 * redraws the row. Both listen paths log errors and pass them to the app's exception handler.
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

/**
 * The wrapper is the row's display object and is changed in place. roomKey locates its row in the
 * fragment's adapter, and fragment gives both the activity and that adapter.
 */
internal class RoomStatusListener(private val roomKey: String?, private val fragment: ChatFragment,
                                 private val rooms: DatabaseReference, private val roomsListener: RoomsListener,
                                 private val roomBusinessObjectWrapper: ChatFragment.RoomBusinessObjectWrapper) : ValueEventListener {

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // For example, status 3 stored in the room gives wrapper.status 3L, and no status child
        // gives -1.
        val statusSnapshot = dataSnapshot.child("status")
        if (statusSnapshot.value != null) {
            // Firebase returns whole numbers as Long. Any other stored type makes this cast throw.
            roomBusinessObjectWrapper.status = dataSnapshot.child("status").value as Long
        } else {
            // A missing status is stored as -1.
            roomBusinessObjectWrapper.status = -1
        }
        // Members are read once. Later membership or admin changes do not reach this wrapper
        // through this listener.
        dataSnapshot.child("members").ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                for (member in dataSnapshot.children) {
                    val activity = fragment.activity
                    // With the fragment detached there are no preferences to read the user id
                    // from, so the member is skipped.
                    if (activity != null) {
                        // Only the current user's own member entry is looked at. Each match sets
                        // admin and redraws the room row.
                        if (member.key == LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(activity)).toString()) {
                            // A missing or null is_admin counts as false.
                            roomBusinessObjectWrapper.isAdmin = if (member.child("is_admin").value != null) member.child("is_admin").value as Boolean? ?: false else false
                            // The row is found by room key because its position can shift. Nothing
                            // is redrawn if the adapter is null or the key is not found.
                            val position = fragment.smartRecyclerAdapter?.getItemPositionByKey(roomKey)
                            // notifyItemChanged makes the adapter rebind the row from the wrapper
                            // just updated.
                            position?.let { fragment.smartRecyclerAdapter?.notifyItemChanged(it) }
                        }
                    }
                }
            }

            // A failed members read is handled like a failed room listen: the wrapper keeps its
            // previous isAdmin.
            override fun onCancelled(databaseError: DatabaseError) {
                if (Smartable.log.isErrorEnabled) {
                    Smartable.log.error("An error occurred with firebase", databaseError.toException())
                }
                // The error is logged only when error logging is enabled, but it is handed to the
                // exception handler in every case.
                ActivityController.getInstance().exceptionHandler.reportIssueIfNecessary(true, databaseError.toException())
            }
        })
    }

    /**
     * Called when the listen on the room node fails; the status and admin flag then keep their
     * last values.
     */
    override fun onCancelled(databaseError: DatabaseError) {
        if (Smartable.log.isErrorEnabled) {
            Smartable.log.error("An error occurred with firebase", databaseError.toException())
        }
        ActivityController.getInstance().exceptionHandler.reportIssueIfNecessary(true, databaseError.toException())
    }

}
