/*
 * Loads every folder whose user child equals a given dieser id and emits them as one list. A
 * single-value query on chat/folders, ordered by user and filtered with equalTo, returns a map
 * keyed by folder key. Each entry is parsed by FirebaseController.parseFolder. An empty result
 * still emits an empty list and completes. A cancelled read is logged, sent to onError and
 * reported.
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
 * OnSubscribe for get a complete folders list from Firebase Server for a dieserId
 */

internal class GetDieserFoldersOnSubscribe(private val dieserId: Double) : Observable.OnSubscribe<ArrayList<FolderViewModel>> {

    override fun call(subscriber: Subscriber<in ArrayList<FolderViewModel>>) {
        val dataBaseReference = FirebaseDatabase.getInstance().reference.root.child("chat").child("folders")
        dataBaseReference.keepSynced(true)

        // equalTo is given the Double id, so stored user values match only when they are numbers.
        val query = dataBaseReference.orderByChild("user").equalTo(dieserId)
        query.addListenerForSingleValueEvent(object : ValueEventListener {

            override fun onDataChange(foldersSnaphot: DataSnapshot) {
                val folderList = ArrayList<FolderViewModel>()
                // When no folder matches, the value is null, so the cast fails and an empty list
                // is emitted before returning.
                val foldersHashMap = foldersSnaphot.value as? Map<String, Any> ?: run {
                    subscriber.onNext(folderList)
                    subscriber.onCompleted()
                    return
                }

                for (folderEntry: Map.Entry<String, Any> in foldersHashMap) {
                    // Each child value is cast without a check to a map, and the list follows the
                    // map's iteration order.
                    val folder = FirebaseController.parseFolder(folderEntry.key, folderEntry.value as Map<String, Any?>)
                    folderList.add(folder)
                }

                subscriber.onNext(folderList)
                subscriber.onCompleted()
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
