/*
 * Records one room's status, or 0 when it has none, in a map shared by all listeners for the same
 * searched user. It then reads that room's members and passes this listener to MemberUserListener,
 * which uses its shared counter and key.
 */
package com.evnerel.dieselist.fragment

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class MemberStatusListener(val roomsListener: UserRoomsListener, val statusMembersMap: HashMap<String, Long>, val index: IntArray, val key: String) : ValueEventListener {

    override fun onDataChange(membersSnapShot: DataSnapshot) {
        var status: Long = 0
        if (membersSnapShot.child("status").value != null) {
            status = membersSnapShot.child("status").value as Long
        }
        statusMembersMap[membersSnapShot.ref.key ?: ""] = status
        membersSnapShot.ref.child("members").addListenerForSingleValueEvent(MemberUserListener(this))
    }

    override fun onCancelled(p0: DatabaseError) {

    }
}
