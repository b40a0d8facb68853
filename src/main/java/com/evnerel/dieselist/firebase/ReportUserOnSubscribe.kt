/*
 * Marks a reported user in the reporter's blocked list and sets the chat room's member status to
 * -1 when subscribed. It emits true once both writes are issued, without waiting for either to
 * finish.
 */
package com.evnerel.dieselist.firebase

import com.google.firebase.database.FirebaseDatabase
import rx.Observable
import rx.Subscriber

internal class ReportUserOnSubscribe(
        private val roomKey:String?,
        private val currentDieserId:String?,
        private val dieserIdToReport:String?) : Observable.OnSubscribe<Boolean> {
    override fun call(subscriber: Subscriber<in Boolean>) {
        // If any of the three ids is null, nothing is written and the subscriber gets neither a
        // value nor completion, so an observer waiting on it never finishes.
        if (roomKey!=null && currentDieserId!=null && dieserIdToReport!=null) {

            // flag the reported user in the current user's blocked list
            FirebaseDatabase.getInstance().reference.root
                    .child("chat")
                    .child("users")
                    .child(currentDieserId)
                    .child("blocked_users")
                    .child(dieserIdToReport)
                    .child("reported").setValue(true)
            // set the room's member status to -1
            FirebaseDatabase.getInstance().reference.root
                    .child("chat")
                    .child("members")
                    .child(roomKey)
                    .child("status").setValue(-1)
            subscriber.onNext(true)
            subscriber.onCompleted()
        }
    }
}
