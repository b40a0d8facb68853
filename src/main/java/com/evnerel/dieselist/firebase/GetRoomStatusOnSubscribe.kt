/*
 * Reads a room's status from chat/members/<roomKey> once, emits it and completes. The status is
 * the status field of the member map, taken as a Long. A null roomKey attaches no listener and
 * emits nothing, and a cancelled read goes to onError.
 */
package com.evnerel.dieselist.firebase

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import rx.Observable
import rx.Subscriber

/**
 * OnSubscribe for get current room status for a firebase user
 */

internal class GetRoomStatusOnSubscribe(private val roomKey: String?) : Observable.OnSubscribe<Long> {

    override fun call(subscriber: Subscriber<in Long>) {
        roomKey?.let { roomIdNotNull ->
            val statusRef = FirebaseDatabase.getInstance().reference.root.child("chat").child("members").child(roomIdNotNull)

            statusRef.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(memberSnapshot: DataSnapshot) {
                    // A missing member node or a missing "status"
                    // field emits null.
                    val currentStatus = (memberSnapshot.value as? Map<*, *>)?.get("status") as Long?

                    subscriber.onNext(currentStatus)
                    subscriber.onCompleted()
                }

                override fun onCancelled(error: DatabaseError) {
                    // Unlike the folder readers, this only forwards the error; it neither logs nor
                    // reports it.
                    subscriber.onError(error.toException())
                }
            })
        }
    }
}
