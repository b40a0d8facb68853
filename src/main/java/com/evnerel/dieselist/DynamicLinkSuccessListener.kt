/*
 * Handles a successfully fetched dynamic link by taking the link's last path segment as a nickname
 * and reading chat data for that user. The work is three levels of Firebase single-value reads,
 * each started from the previous one's callback: first the user with that nickname in chat/users,
 * then the current user's rooms in chat/users/<id>/rooms, then the member list of each of those
 * rooms in chat/members. For each matching user key, every room gets an entry in a map saying
 * whether that key is among the room's members. A cancelled read at any level is logged and passed
 * to the ActivityController exception handler.
 */
package com.evnerel.dieselist

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.smartnsoft.droid4me.app.ActivityController
import com.smartnsoft.droid4me.app.Smartable

/**
 * When a deep link is received, looks up the user whose nickname ends the link, then reads the members
 * of each room of the current user
 */
internal class DynamicLinkSuccessListener<TResult>(private val activity: HomeActivity) : OnSuccessListener<PendingDynamicLinkData> {

    /**
     * When data is null, nothing is read and no callback is registered.
     */
    override fun onSuccess(data: PendingDynamicLinkData?) {
        if (data != null) {
            // Get deep link from result
            val link = data.link

            val userIds = ArrayList<Int?>()

            // Members of each room
            val chatMembers = FirebaseDatabase.getInstance().reference.root.child("chat").child("members")
            // Users of the chat
            val chatUsers = FirebaseDatabase.getInstance().reference.root.child("chat").child("users")
            // Rooms of the chat
            val chatRooms = FirebaseDatabase.getInstance().reference.root.child("chat").child("rooms")
            // Messages contained by each room
            val chatMessages = FirebaseDatabase.getInstance().reference.root.child("chat").child("messages")

            // A link ending in /alice yields "alice", which is compared as is with the current
            // user's nickname.
            val untrimmedNickname = link!!.lastPathSegment

            // Ensure not linking to self!
            if (untrimmedNickname != activity.dieser!!.nickName) {

                // Matches users under chat/users whose nickname child equals the segment exactly.
                val equalTo = chatUsers.orderByChild("nickname").equalTo(untrimmedNickname)
                // A single-value listener fires once with the current result and is then removed,
                // so later database changes do not re-run this chain.
                equalTo.addListenerForSingleValueEvent(object : ValueEventListener {
                    lateinit var userDataSnapShot: DataSnapshot

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        userDataSnapShot = dataSnapshot

                        // The value is a map from user key to that user's fields; with no match
                        // the snapshot value is null, the safe cast gives null and the chain stops
                        // here.
                        val userWrapperMap = dataSnapshot.value as? HashMap<String, HashMap<String, *>>
                        // Nothing is done when no user has the nickname of the deep link
                        if (userWrapperMap != null) {
                            val userMap = userWrapperMap.entries.iterator().next()

                            // The id is read as a Long and turned into a string key, so an id of
                            // 42 reads chat/users/42/rooms.
                            chatUsers.child(activity.dieser!!.id.toLong().toString() + "").child("rooms").addListenerForSingleValueEvent(object : ValueEventListener {
                                override fun onDataChange(roomsDataSnapshot: DataSnapshot) {
                                    // Each matching user key is checked against every room of the
                                    // current user.
                                    for (entry in userWrapperMap.entries) {
                                        val uniqueId = entry.key
                                        // These variables are captured by every room callback
                                        // started for this user key, so all of that key's room
                                        // results update the same counters, flag and map.
                                        var newServerId = 0
                                        var uid = 0
                                        var error = false
                                        val addedRoom = HashMap<String?, Boolean>()
                                        for (roomSnapshot in roomsDataSnapshot.children) {
                                            // Points at chat/members/<roomKey>, whose members
                                            // child is read next.
                                            val roomUniqueId = chatMembers.child(roomSnapshot.key!!)
                                            roomUniqueId.child("members").addListenerForSingleValueEvent(object : ValueEventListener {
                                                override fun onDataChange(dataSnapshot: DataSnapshot) {
                                                    // Once any room read for this user key has been
                                                    // cancelled, results that arrive later for the same
                                                    // key are ignored; results handled earlier stay as
                                                    // they are.
                                                    if (error) {
                                                        return
                                                    }
                                                    // Counts the room results handled so far for this
                                                    // user key.
                                                    uid++
                                                    val roomKey = dataSnapshot.ref.parent?.key
                                                    // Each room starts as false and becomes true only if
                                                    // the user key is found among its members.
                                                    addedRoom[roomKey] = false
                                                    for (memberSnapshot in dataSnapshot.children) {
                                                        // The user of the deep link is already member of the room
                                                        if (memberSnapshot.value.toString() == uniqueId) {
                                                            addedRoom[roomKey] = true
                                                            // The break stops the scan at the first match, so
                                                            // each room adds at most one to this count.
                                                            newServerId++
                                                            break
                                                        }
                                                    }
                                                }

                                                // Sets the shared flag before reporting, so member
                                                // results for this user key that arrive after this
                                                // are dropped.
                                                override fun onCancelled(databaseError: DatabaseError) {
                                                    error = true
                                                    if (Smartable.log.isErrorEnabled) {
                                                        Smartable.log.error("An error occurred with firebase", databaseError.toException())
                                                    }
                                                    ActivityController.getInstance()
                                                            .exceptionHandler
                                                            .reportIssueIfNecessary(true, databaseError.toException())
                                                }
                                            })
                                        }
                                    }
                                }

                                // Called when reading the current user's rooms fails; no member
                                // reads are started.
                                override fun onCancelled(databaseError: DatabaseError) {
                                    if (Smartable.log.isErrorEnabled) {
                                        Smartable.log.error("An error occurred with firebase", databaseError.toException())
                                    }
                                    ActivityController.getInstance()
                                            .exceptionHandler
                                            .reportIssueIfNecessary(true, databaseError.toException())
                                }
                            })
                        }
                    }

                    // Called when the nickname lookup fails; nothing further is read.
                    override fun onCancelled(databaseError: DatabaseError) {
                        if (Smartable.log.isErrorEnabled) {
                            Smartable.log.error("An error occurred with firebase", databaseError.toException())
                        }
                        ActivityController.getInstance()
                                .exceptionHandler
                                .reportIssueIfNecessary(true, databaseError.toException())
                    }
                })
            }
        }
    }
}
