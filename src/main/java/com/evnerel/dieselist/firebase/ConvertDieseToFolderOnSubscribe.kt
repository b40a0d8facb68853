/*
 * Copies a list of Diese records into chat/folders in the Firebase Realtime Database, creating one
 * new folder per record. Each folder gets profile fields from the Diese, with empty strings where
 * text is missing. Its actions list then gets one action_confirm entry per confirmation, followed
 * by one action_diese entry for the record itself. Extras for every entry come from
 * FirebaseController.computeExtra with the shared Extras. The subscriber receives true and
 * completion only after the writes for the last record have been started.
 */
package com.evnerel.dieselist.firebase

import com.google.firebase.database.FirebaseDatabase
import com.evnerel.dieselist.viewmodel.Diese
import com.evnerel.dieselist.viewmodel.Extras
import rx.Observable
import rx.Subscriber
import java.util.Date

internal class ConvertDieseToFolderOnSubscribe(private val dieses: ArrayList<Diese>, private val dieserId: Long, private val extras: Extras) : Observable.OnSubscribe<Boolean> {
    override fun call(subscriber: Subscriber<in Boolean>) {
        val database = FirebaseDatabase.getInstance()
        val ref = database.reference
        val foldersRef = ref.root.child("chat").child("folders")
        for ((countFor, dies) in dieses.withIndex()) {

            // HASHMAP FOLDER
            val folderValues = LinkedHashMap<String, Any?>()
            folderValues["firstname"] = dies.firstName ?: ""
            folderValues["nickname"] = dies.nickName ?: ""
            // A missing date falls back to the current time in milliseconds, and each action
            // timestamp below follows the same rule.
            folderValues["timestamp"] = dies.dateInMillisecond ?: Date().time
            folderValues["user"] = dieserId
            folderValues["job"] = dies.job ?: ""
            folderValues["origin"] = dies.origin ?: ""
            folderValues["zodiac"] = dies.zodiac ?: ""
            folderValues["nationality"] = dies.nationality ?: ""
            folderValues["age"] = dies.age
            folderValues["sex"] = dies.sex ?: ""
            folderValues["eyes"] = dies.eyes ?: ""
            folderValues["booty"] = dies.booty ?: ""
            folderValues["boobs"] = dies.boobs ?: ""
            folderValues["penis"] = dies.penis ?: ""
            folderValues["hair"] = dies.hair ?: ""
            // The emoji is picked from the sex name, with a fixed smiley when none comes back.
            folderValues["emoji"] = FirebaseController.getRandomEmoji(dies.sex?.name) ?: "😀"
            val f = foldersRef.push()
            f.updateChildren(folderValues)

            // HASHMAP ACTION
            val actionsRef = f.child("actions")
            // A null confirmation list adds no confirm actions, but the folder still gets its
            // action_diese entry below.
            dies.confirmations?.forEach { c ->
                val a = actionsRef.push()
                val confirmValues = LinkedHashMap<String, Any?>()
                confirmValues["action"] = "action_confirm"
                confirmValues["resource_id"] = c.id
                confirmValues["longitude"] = c.longitude
                confirmValues["latitude"] = c.latitude
                confirmValues["location"] = c.location ?: ""
                confirmValues["country"] = c.country ?: ""
                confirmValues["orgasm"] = c.orgasm
                confirmValues["condom"] = c.condom
                // A missing like is stored as the name of LikeType.NORMAL.
                confirmValues["like"] = c.like ?: Diese.LikeType.NORMAL.name
                confirmValues["expectation"] = c.expectation
                confirmValues["style"] = c.style ?: ""
                confirmValues["duration"] = c.duration ?: ""
                confirmValues["comment"] = c.comment ?: ""
                confirmValues["timestamp"] = c.dateInMillisecond ?: Date().time
                // Each confirmation is cast to Diese so it can be passed to computeExtra; an
                // element of an incompatible type throws ClassCastException here.
                confirmValues["extras"] = FirebaseController.computeExtra(c as Diese, extras)
                a.updateChildren(confirmValues)
            }

            // HASHMAP ACTION
            val a = actionsRef.push()
            val actionValues = LinkedHashMap<String, Any?>()
            actionValues["action"] = "action_diese"
            actionValues["resource_id"] = dies.id
            actionValues["longitude"] = dies.longitude
            actionValues["latitude"] = dies.latitude
            actionValues["location"] = dies.location ?: ""
            actionValues["country"] = dies.country ?: ""
            actionValues["orgasm"] = dies.orgasm
            actionValues["condom"] = dies.condom
            actionValues["like"] = dies.like ?: Diese.LikeType.NORMAL.name
            actionValues["expectation"] = dies.expectation
            actionValues["style"] = dies.style ?: ""
            actionValues["duration"] = dies.duration ?: ""
            actionValues["comment"] = dies.comment ?: ""
            actionValues["timestamp"] = dies.dateInMillisecond ?: Date().time
            actionValues["extras"] = FirebaseController.computeExtra(dies, extras)
            a.updateChildren(actionValues)
            // Only the final index emits; with three records, countFor 2 triggers onNext(true) and
            // onCompleted. An empty list never enters the loop, so nothing is emitted.
            if (countFor == (dieses.size - 1)) {
                subscriber.onNext(true)
                subscriber.onCompleted()
                return
            }
        }
    }
}
