/*
 * Writes one action record into chat/folders in the Firebase Realtime Database and reports the new
 * keys to an RxJava subscriber as a pair of action key and folder key. When the folder already has
 * a key, the action is pushed under that folder's actions. Otherwise a new folder is pushed first,
 * filled from the folder model and the dieser id, and the action goes under it. Writes are started
 * with updateChildren and not awaited, so the pair is emitted as soon as the keys exist.
 */
package com.evnerel.dieselist.firebase

import com.google.firebase.database.FirebaseDatabase
import com.evnerel.dieselist.viewmodel.ActionViewModel
import com.evnerel.dieselist.viewmodel.FolderViewModel
import rx.Observable
import rx.Subscriber

internal class AddActionOnSubscribe(private val action: ActionViewModel?, private val folder: FolderViewModel?, private val dieserId: Long) : Observable.OnSubscribe<Pair<String, String>> {
    override fun call(subscriber: Subscriber<in Pair<String, String>>) {
        // Both models are required; if either is null, call returns without emitting a value, an
        // error or completion.
        if (action != null && folder != null) {
            val database = FirebaseDatabase.getInstance()
            val ref = database.reference
            val foldersRef = ref.root.child("chat").child("folders")
            // Existing folder: add the action under it
            val key = folder?.key
            if (key != null) {
                val f = foldersRef.child(key)
                val actionsRef = f.child("actions")
                // push() creates a child with a key generated on the client, so a.key can be read
                // at once without a server round trip.
                val a = actionsRef.push()
                val actionValues = LinkedHashMap<String, Any?>()
                actionValues["action"] = action.action
                // resource_id is added only when present, while the other fields are put even when
                // null; updateChildren stores nothing for a null value on this new node.
                if (action?.resourceId != null) actionValues["resource_id"] = action.resourceId
                actionValues["longitude"] = action.longitude
                actionValues["latitude"] = action.latitude
                actionValues["location"] = action.location
                actionValues["country"] = action.country
                actionValues["like"] = action?.like
                actionValues["style"] = action.style
                actionValues["comment"] = action.comment
                actionValues["timestamp"] = action.timestamp
                actionValues["duration"] = action.duration
                actionValues["orgasm"] = action.orgasm
                actionValues["condom"] = action.condom
                actionValues["round"] = action.round
                actionValues["when"] = action.moment
                actionValues["extras"] = FirebaseController.computeExtraMap(action.extraObjects)
                a.updateChildren(actionValues)
                // The pair is the new action key followed by the folder's existing key.
                subscriber.onNext(Pair(a.key!!, key))
                subscriber.onCompleted()
            }
            // No folder yet: create it, then add the action under it
            if (folder?.key == null) {
                val folderValues = LinkedHashMap<String, Any?>()
                folderValues["firstname"] = folder?.firstname ?: ""
                folderValues["nickname"] = folder?.nickname ?: ""
                folderValues["timestamp"] = folder?.timestamp
                folderValues["user"] = dieserId
                folderValues["sex"] = folder?.sex ?: ""
                // The emoji falls back in order: the folder's own emoji, then a random emoji
                // FirebaseController picks from the folder's sex, then a fixed smiley.
                folderValues["emoji"] = folder?.emoji ?: FirebaseController.getRandomEmoji(folder?.sex) ?: "😀"
                // The folder node is pushed and written before the action, so the action lands
                // under the newly generated folder key.
                val f = foldersRef.push()
                f.updateChildren(folderValues)
                val actionsRef = f.child("actions")
                val a = actionsRef.push()
                val actionValues = LinkedHashMap<String, Any?>()
                actionValues["action"] = action.action
                if (action?.resourceId != null) actionValues["resource_id"] = action.resourceId
                actionValues["longitude"] = action.longitude
                actionValues["latitude"] = action.latitude
                actionValues["location"] = action.location
                actionValues["country"] = action.country
                actionValues["like"] = action?.like
                actionValues["style"] = action.style
                actionValues["comment"] = action.comment
                actionValues["timestamp"] = action.timestamp
                actionValues["duration"] = action.duration
                actionValues["orgasm"] = action.orgasm
                actionValues["condom"] = action.condom
                actionValues["round"] = action.round
                actionValues["when"] = action.moment
                actionValues["extras"] = FirebaseController.computeExtraMap(action.extraObjects)
                a.updateChildren(actionValues)
                // Here the second element is the freshly generated folder key rather than an
                // existing one.
                subscriber.onNext(Pair(a.key!!, f.key!!))
                subscriber.onCompleted()
            }
        }
    }
}
