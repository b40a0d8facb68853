/*
 * Reads one action at chat/folders/<folder>/actions/<action> once and emits it as an
 * ActionViewModel. On subscribe it builds the reference, keeps it synced and attaches a
 * single-value listener. The listener turns the snapshot's map into a view model through
 * FirebaseController.parseAction, or emits null when the node holds no map. A cancelled read is
 * logged, sent to onError and reported.
 */
package com.evnerel.dieselist.firebase

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.evnerel.dieselist.viewmodel.ActionViewModel
import com.smartnsoft.droid4me.app.ActivityController
import com.smartnsoft.droid4me.app.Smartable
import rx.Observable
import rx.Subscriber

/**
 * OnSubscribe for get a action with id from Firebase Server
 */

internal class GetActionFromKeyOnSubscribe(private val folderKey: String?, private val actionKey: String?) : Observable.OnSubscribe<ActionViewModel?> {

    override fun call(subscriber: Subscriber<in ActionViewModel?>) {
        val actionReference = FirebaseDatabase.getInstance()
                .reference.root.child("chat").child("folders")
                .child(folderKey ?: "").child("actions").child(actionKey ?: "")
        // keepSynced makes the client keep this path cached and up to date, so the one-time read
        // can be served from local data.
        actionReference.keepSynced(true)
        actionReference
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(actionSnaphot: DataSnapshot) {
                        // A missing node has a null value, so the safe cast yields null and the
                        // else branch emits null.
                        val actionHashMap = actionSnaphot.value as? Map<String, Any>
                        if (actionHashMap != null && actionSnaphot.key != null) {
                            // parseAction needs the folder key as well as the action key and map.
                            // With a null folderKey, nothing is emitted here.
                            folderKey?.let {
                                val action = FirebaseController.parseAction(actionSnaphot.key!!, actionHashMap, it)
                                subscriber.onNext(action)
                            }
                        } else {
                            subscriber.onNext(null)
                        }
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                        if (Smartable.log.isErrorEnabled) {
                            Smartable.log.error("An error occurred with firebase", databaseError.toException())
                        }
                        subscriber.onError(databaseError.toException())
                        ActivityController.getInstance().exceptionHandler.reportIssueIfNecessary(true, databaseError.toException())
                    }
                })
    }
}
