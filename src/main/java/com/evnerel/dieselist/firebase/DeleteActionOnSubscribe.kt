/*
 * Removes one action node at chat/folders/folderKey/actions/actionKey and emits true; if either
 * key is null, nothing is removed and the subscriber receives no signal.
 */
package com.evnerel.dieselist.firebase

import com.google.firebase.database.FirebaseDatabase
import rx.Observable
import rx.Subscriber

internal class DeleteActionOnSubscribe(private val folderKey: String?, private val actionKey: String?) : Observable.OnSubscribe<Boolean> {
    override fun call(subscriber: Subscriber<in Boolean>) {
        if (folderKey != null && actionKey != null) {
            val database = FirebaseDatabase.getInstance()
            val ref = database.reference
            val actionRef = ref.root.child("chat").child("folders").child(folderKey).child("actions").child(actionKey)
            // removeValue is not awaited, so the emitted true means the delete was issued, not
            // confirmed.
            actionRef.removeValue()
            subscriber.onNext(true)
            subscriber.onCompleted()
        }
    }
}
