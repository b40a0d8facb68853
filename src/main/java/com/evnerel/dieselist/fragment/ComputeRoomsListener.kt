/*
 * Loads the chat rooms listed in a snapshot and fills the fragment's list. onDataChange hands the
 * work to SmartCommands.execute as a RoomsRunnable. The runnable records each child snapshot in
 * roomSnapShots and asks Firebase once for the matching node under chat/rooms. Every
 * RoomValueListener it creates shares one index counter and the total count.
 */
package com.evnerel.dieselist.fragment

import android.view.View
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.smartnsoft.droid4me.app.ActivityController
import com.smartnsoft.droid4me.app.SmartCommands
import com.smartnsoft.droid4me.app.Smartable

/**
 * roomSnapShots is shared with the caller, and this listener only appends to it.
 */
class ComputeRoomsListener(private val fragment: ChatFragment,
                           private val roomSnapShots: ArrayList<DataSnapshot>) : ValueEventListener {

    // RoomValueListener and its helpers reach the fragment as parent.parent.parent.
    val parent get() = fragment

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        SmartCommands.execute(RoomsRunnable {
            val database = FirebaseDatabase.getInstance()
            val rooms = database.reference.root.child("chat").child("rooms")
            // Keeps chat/rooms mirrored locally, so the single-value reads below can be answered
            // from the synced cache.
            rooms.keepSynced(true)
            val usersInfos = dataSnapshot.children
            val totalCount = dataSnapshot.childrenCount
            // A one-element array so that every RoomValueListener created below shares and updates
            // the same counter. A plain Int would be copied into each listener.
            val index = intArrayOf(-1)
            val activity = fragment.activity
            // The view changes must run on the UI thread, and they are skipped if the fragment has
            // no activity.
            activity?.runOnUiThread {
                // With no children the loop below creates no RoomValueListener, so this branch
                // alone sorts the list and shows the empty view.
                if (totalCount == 0L) {
                    fragment.sortWrappers(fragment.wrappers)
                    fragment.emptyView?.visibility = View.VISIBLE
                    fragment.searchLayout?.visibility = View.GONE
                    fragment.progressBar?.visibility = View.GONE
                }
            }
            for (userInfo in usersInfos) {
                roomSnapShots.add(userInfo)
                rooms.child(userInfo.key.orEmpty())
                        .addListenerForSingleValueEvent(RoomValueListener(this, index, totalCount))
            }
            // This is set as soon as the reads are requested, without waiting for their callbacks.
            fragment.firstime = false
        })
    }

    /**
     * The lookup runnable: inside its block, `this` is the runnable, whose parent is this listener.
     */
    inner class RoomsRunnable(private val block: RoomsRunnable.() -> Unit) : Runnable {
        val parent = this@ComputeRoomsListener
        override fun run() = block()
    }

    /**
     * Logs the failure and reports it through the shared exception handler. No list or view state
     * is changed.
     */
    override fun onCancelled(databaseError: DatabaseError) {
        if (Smartable.log.isErrorEnabled) {
            Smartable.log.error("Error while try to connect to the roomsUser", databaseError.toException())
        }
        ActivityController.getInstance().exceptionHandler.reportIssueIfNecessary(true, databaseError.toException())
    }
}
