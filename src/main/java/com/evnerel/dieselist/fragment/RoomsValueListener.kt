/*
 * Receives the list of room keys for a room search and starts one single read of chat/rooms/<key>
 * for each key. Each read is handled by a RoomSnapshotListener, which gets this listener, the
 * total room count, two shared counters and the chat/members reference. With zero keys it shows
 * the empty view and hides the search layout instead.
 */
package com.evnerel.dieselist.fragment

import android.view.View
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.evnerel.dieselist.viewmodel.RoomType
import com.smartnsoft.droid4me.app.Smartable

class RoomsValueListener(val fragment: AddRoomFragment, val roomSnapShots: ArrayList<DataSnapshot>, val roomType: RoomType) : ValueEventListener {

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        val mFireBaseDatabaseInstroom = FirebaseDatabase.getInstance()
        val mFirebaseDatabaseRefroom = mFireBaseDatabaseInstroom.reference.root
        val roomsFirebaseDatabase = mFirebaseDatabaseRefroom.child("chat").child("rooms")
        val mFireBaseDatabaseInstMembers = FirebaseDatabase.getInstance()
        val mFirebaseDatabaseRefMembers = mFireBaseDatabaseInstMembers.reference.root
        val memberRoomFirebaseDatabase = mFirebaseDatabaseRefMembers.child("chat").child("members")
        val children = dataSnapshot.children
        val nbrSnapshot = dataSnapshot.childrenCount
        // Each single-element array is a mutable counter starting at -1, shared by every
        // RoomSnapshotListener started in this pass.
        val indexGlob = intArrayOf(-1)
        val indexFriend = intArrayOf(-1)
        if (nbrSnapshot == 0L) {
            fragment.emptyView?.visibility = View.VISIBLE
            fragment.searchLayout?.visibility = View.GONE
        }
        // Reads are started all at once and their callbacks may arrive in any order, so the shared
        // counters and nbrSnapshot are what the room listeners have in common.
        for (headerSnapshot in children) {
            val roomKey = headerSnapshot.key ?: ""
            roomsFirebaseDatabase.child(roomKey).addListenerForSingleValueEvent(RoomSnapshotListener(this, indexGlob, nbrSnapshot, indexFriend, memberRoomFirebaseDatabase, headerSnapshot))
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {
        // Failures are only logged, and only when error logging is enabled; the UI is left
        // unchanged.
        if (Smartable.log.isErrorEnabled) {
            Smartable.log.error("Error while try to connect to the rooms", databaseError.toException())
        }
    }
}
