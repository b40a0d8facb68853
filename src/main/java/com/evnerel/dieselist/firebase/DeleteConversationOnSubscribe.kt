/*
 * Starts deletion of a chat room's conversation. It reads chat/messages/roomKey once and hands the
 * snapshot to DeleteConversationListener, along with the room's chat/rooms node and the
 * subscriber. The listener performs the deletes and emits the result.
 */
package com.evnerel.dieselist.firebase

import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import rx.Observable
import rx.Subscriber

internal class DeleteConversationOnSubscribe(private val roomKey: String?) : Observable.OnSubscribe<Boolean> {
    override fun call(subscriber: Subscriber<in Boolean>) {
        // A null roomKey does nothing, and the subscriber gets no signal.
        roomKey?.let {
            val database = FirebaseDatabase.getInstance()
            val ref = database.reference
            val messages = ref.root.child("chat").child("messages").child(it)
            val dbRoom = FirebaseDatabase.getInstance()
            val roomRef = dbRoom.reference
            val room = roomRef.root.child("chat").child("rooms").child(it)
            val s = FirebaseStorage.getInstance()
            messages.addListenerForSingleValueEvent(DeleteConversationListener(s, it, room, subscriber))
        }
    }
}
