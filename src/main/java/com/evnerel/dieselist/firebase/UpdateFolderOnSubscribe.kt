/*
 * Writes a folder's profile fields to its database entry when subscribed. It emits true if a
 * non-null folder key let the write be issued and false otherwise, completing in both cases.
 */
package com.evnerel.dieselist.firebase

import com.google.firebase.database.FirebaseDatabase
import com.evnerel.dieselist.viewmodel.FolderViewModel
import rx.Observable
import rx.Subscriber

internal class UpdateFolderOnSubscribe(private val folder:FolderViewModel?) : Observable.OnSubscribe<Boolean> {
    override fun call(subscriber: Subscriber<in Boolean>) {
        val key = folder?.key
        if (folder!=null && key!=null) {
            val folderMap:MutableMap<String,Any?> = mutableMapOf()
            // Null text fields are stored as empty strings and a null emoji as a fixed default
            // emoji, so these keys always get a value instead of being removed by a null.
            folderMap["firstname"] = folder.firstname?:""
            folderMap["nickname"] = folder.nickname?:""
            folderMap["timestamp"] = folder.timestamp
            folderMap["sex"] = folder.sex?:""
            folderMap["emoji"] = folder.emoji?:"\uD83D\uDE00"
            FirebaseDatabase.getInstance().reference.root
                    .child("chat")
                    .child("folders")
                    .child(key)
                    .updateChildren(folderMap)
            subscriber.onNext(true)
            subscriber.onCompleted()
        } else {
            subscriber.onNext(false)
            subscriber.onCompleted()
        }
    }
}
