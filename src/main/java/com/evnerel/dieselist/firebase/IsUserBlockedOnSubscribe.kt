/*
 * Checks once whether one dieser appears among another dieser's blocked users, emits the answer as
 * a Boolean and completes. It reads chat/users/<current>/blocked_users and looks for a child whose
 * key is the id to check. If either id is null, no listener is attached and nothing is emitted.
 */
package com.evnerel.dieselist.firebase

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import rx.Observable
import rx.Subscriber

/**
 * OnSubscribe for checking if dieser blocked another dieser
 */

internal class IsUserBlockedOnSubscribe(private val currentDieserId: String?, private val dieserIdToCheck: String?) : Observable.OnSubscribe<Boolean> {

    override fun call(subscriber: Subscriber<in Boolean>) {
        currentDieserId?.let { dieserId ->
            dieserIdToCheck?.let { dieserIdToCheck ->
                val userReference = FirebaseDatabase.getInstance().reference.root.child("chat").child("users").child(dieserId)
                userReference.child("blocked_users").addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(blockedUsersSnapshot: DataSnapshot) {
                        // Only child keys are compared, so the value stored under a blocked id
                        // does not matter. A missing blocked_users node has no children and yields
                        // false.
                        val blockedSnapshot = blockedUsersSnapshot.children.firstOrNull {
                            it.key == dieserIdToCheck
                        }

                        subscriber.onNext(blockedSnapshot != null)
                        subscriber.onCompleted()
                    }

                    override fun onCancelled(error: DatabaseError) {
                        subscriber.onError(error.toException())
                    }

                })
            }
        }
    }
}
