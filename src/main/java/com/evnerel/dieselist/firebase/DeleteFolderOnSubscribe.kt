/*
 * Deletes a folder node under chat/folders when subscribed: it issues removeValue, then emits true
 * and completes without waiting for the server's result. A null key emits nothing.
 */
package com.evnerel.dieselist.firebase

import com.google.firebase.database.FirebaseDatabase
import rx.Observable
import rx.Subscriber

/**
 * OnSubscribe for delete folder on Firebase Server
 */

internal class DeleteFolderOnSubscribe(private val folderKey: String?) : Observable.OnSubscribe<Boolean> {
    override fun call(subscriber: Subscriber<in Boolean>) {
        folderKey?.let {
            val databaseReference = FirebaseDatabase.getInstance()
                    .reference.root.child("chat").child("folders").child(folderKey)
            databaseReference
                    .removeValue()
            subscriber.onNext(true)
            subscriber.onCompleted()
        }
    }
}
