/*
 * Handles the one-time read of a room's messages. It deletes the stored image files of every
 * message after the first and rewrites the room's message list to hold only that first message. It
 * also updates the room summary from that message. The outcome reaches the subscriber as true, or
 * as an error when the read is cancelled.
 */
package com.evnerel.dieselist.firebase

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import rx.Subscriber

class DeleteConversationListener(private val storage: FirebaseStorage, private val roomKey: String, private val room: DatabaseReference, private val subscriber: Subscriber<in Boolean>) : ValueEventListener {
    override fun onDataChange(messagesSnapshot: DataSnapshot) {
        // Delete the stored media of every image message except the kept first one
        for (messageSnapshot in messagesSnapshot.children.drop(1)) {
            // Both JPEG and PNG messages match, and the storage path uses the message key with a
            // .jpeg suffix in either case.
            if ("image/jpeg" == messageSnapshot.child("mime_type").value || "image/png" == messageSnapshot.child("mime_type").value) {
                val fileRef = storage.getReferenceFromUrl("gs://YOUR_FIREBASE_BUCKET")
                val i = fileRef.child("chat/rooms/${roomKey}/media/${messageSnapshot.key}.jpeg")
                i.delete()
            }
        }
        // Keep only the first message of the room
        val last = messagesSnapshot.children.firstOrNull() ?: return subscriber.onNext(true)
        val database = HashMap<String, Any?>()
        val lastMessage = LinkedHashMap<String?, Any?>()
        lastMessage[last.key] = last.value
        // A path key in a root updateChildren replaces everything at /chat/messages/roomKey with
        // this one-entry map, which removes every other message.
        database["/chat/messages/$roomKey"] = lastMessage
        val databaseReference = FirebaseDatabase.getInstance()
        databaseReference.reference.root.updateChildren(database)
        val values = HashMap<String, Any?>()
        // The room's timestamp, last user and mime type are copied from the kept message, and
        // last_message is set to an empty string.
        val lastMessageValue = last.value as HashMap<String, Any>
        values["timestamp"] = lastMessageValue["timestamp"]
        values["last_message"] = ""
        values["last_user"] = lastMessageValue["user"]
        values["mime_type"] = lastMessageValue["mime_type"]
        room.updateChildren(values)
        subscriber.onNext(true)
    }

    /**
     * A cancelled read is passed to the subscriber as onError.
     */
    override fun onCancelled(databaseError: DatabaseError) {
        subscriber.onError(databaseError.toException())
    }
}
