/*
 * Writes an edited action's fields into its folder's actions entry when subscribed, then emits
 * true and completes. The fields are copied into a map keyed by database names, with extras
 * converted by FirebaseController.computeExtraMap.
 */
package com.evnerel.dieselist.firebase

import com.google.firebase.database.FirebaseDatabase
import com.evnerel.dieselist.viewmodel.ActionViewModel
import com.evnerel.dieselist.viewmodel.FolderViewModel
import rx.Observable
import rx.Subscriber

internal class UpdateActionOnSubscribe(
        private val folder:FolderViewModel?,
        private val action: ActionViewModel?) : Observable.OnSubscribe<Boolean> {
    override fun call(subscriber: Subscriber<in Boolean>) {
        // A null folder or folder key, or a null action or action key, ends the call silently with
        // no emission or completion.
        if (folder?.key!=null) {
            if (action?.key!=null) {
                val actionMap:MutableMap<String,Any?> = mutableMapOf()

                actionMap["action"] = action.action
                actionMap["longitude"] = action.longitude
                actionMap["latitude"] = action.latitude
                actionMap["location"] = action.location
                actionMap["country"] = action.country
                actionMap["like"] = action.like
                actionMap["style"] = action.style
                actionMap["comment"] = action.comment
                actionMap["timestamp"] = action.timestamp
                actionMap["duration"] = action.duration
                actionMap["orgasm"] = action.orgasm
                actionMap["condom"] = action.condom
                actionMap["round"] = action.round
                // The moment property is stored under the key "when".
                actionMap["when"] = action.moment
                actionMap["extras"] = FirebaseController.computeExtraMap(action.extraObjects)

                // updateChildren changes only the listed keys, and a null value removes that
                // child. The true that follows does not wait for the write to finish.
                FirebaseDatabase.getInstance().reference.root
                        .child("chat")
                        .child("folders")
                        .child(folder.key!!)
                        .child("actions")
                        .child(action.key!!)
                        .updateChildren(actionMap)
                subscriber.onNext(true)
                subscriber.onCompleted()
            }
        }
    }
}
