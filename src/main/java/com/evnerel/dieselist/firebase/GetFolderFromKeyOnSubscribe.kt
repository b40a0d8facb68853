/*
 * Fetches one folder under chat/folders by key and emits it as a FolderViewModel, or null when the
 * node is absent or not a map. The reference is kept synced and read once with a single-value
 * listener. Each outcome emits once and then completes. A null key attaches no listener and emits
 * nothing. Errors are logged, passed to onError and reported through the activity controller's
 * exception handler.
 */
package com.evnerel.dieselist.firebase

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.evnerel.dieselist.viewmodel.FolderViewModel
import com.smartnsoft.droid4me.app.ActivityController
import com.smartnsoft.droid4me.app.Smartable
import rx.Observable
import rx.Subscriber

/**
 * OnSubscribe for get a folder with id from Firebase Server
 */

internal class GetFolderFromKeyOnSubscribe(private val folderKey: String?) : Observable.OnSubscribe<FolderViewModel?> {
    override fun call(subscriber: Subscriber<in FolderViewModel?>) {
        folderKey?.let { _ ->
            val folderReference = FirebaseDatabase.getInstance()
                    .reference.root.child("chat").child("folders").child(folderKey)
            // keepSynced keeps this path cached and fresh on the device, so the single read can be
            // answered from local data.
            folderReference.keepSynced(true)
            folderReference
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(folderSnaphot: DataSnapshot) {
                            val folderHashMap = folderSnaphot.value as? Map<String, Any?>
                            // Checking the key here is what lets parseFolder receive it through
                            // the non-null assertion below.
                            if (folderHashMap != null && folderSnaphot.key != null) {
                                val folder = FirebaseController.parseFolder(folderSnaphot.key!!, folderHashMap)
                                subscriber.onNext(folder)
                                subscriber.onCompleted()
                            } else {
                                subscriber.onNext(null)
                                subscriber.onCompleted()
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
}
