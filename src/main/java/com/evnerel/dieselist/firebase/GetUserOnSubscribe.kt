/*
 * Reads one user under chat/users once, always emits a User and then completes. The User's id
 * comes from the snapshot key. When the node holds a map, its fields fill in the profile. A null
 * userId attaches no listener, and a cancelled read goes to onError.
 */
package com.evnerel.dieselist.firebase

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.evnerel.dieselist.viewmodel.User
import rx.Observable
import rx.Subscriber

/**
 * OnSubscribe for get a user with id
 */

internal class GetUserOnSubscribe(private val userId: String?) : Observable.OnSubscribe<User> {
    override fun call(subscriber: Subscriber<in User>) {

        userId?.let { userIdNotNull ->
            val databaseReference = FirebaseDatabase.getInstance().reference.root.child("chat").child("users").child(userIdNotNull)
            databaseReference.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(userSnapshot: DataSnapshot) {
                    val user = User()
                    // When the user node is absent the value is null, so a User is still emitted
                    // with only its id set and every other field left at its default.
                    val userHashMap = userSnapshot.value as Map<String, Any>?

                    user.id = userSnapshot.key

                    userHashMap?.let {
                        user.nickname = userHashMap["nickname"] as? String ?: ""
                        user.avatar = userHashMap["avatar"] as? String ?: ""
                        // Firebase returns whole numbers as Long, so these casts read integer
                        // timestamps. Any other type falls back to 0.
                        user.avatarTimestamp = userHashMap["avatar_timestamp"] as? Long ?: 0
                        user.timestamp = userHashMap["timestamp"] as? Long ?: 0
                        user.snapChatExternalId = userHashMap["snapchat_external_id"] as? String ?: ""
                    }

                    subscriber.onNext(user)
                    subscriber.onCompleted()
                }

                override fun onCancelled(error: DatabaseError) {
                    subscriber.onError(error.toException())
                }
            })
        }
    }
}
