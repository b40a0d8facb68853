/*
 * Used as a one-time listener on a room's members, after RoomsListener has stored that room's
 * snapshot in dataSnapshotOfRoom; without it, or with the fragment detached, it returns and
 * nothing is filled. The room's own fields are copied into the shared wrapper at once. The name
 * and avatar need a second read of chat/users, and the row is redrawn only when that read answers.
 * All failures go through report.
 */
package com.evnerel.dieselist.fragment

import androidx.preference.PreferenceManager
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.evnerel.dieselist.LogInActivity
import com.evnerel.dieselist.viewmodel.RoomType
import com.smartnsoft.droid4me.app.ActivityController
import com.smartnsoft.droid4me.app.Smartable

/**
 * Reads the members of a room once and fills its row from the room snapshot that RoomsListener
 * stored: type, last message, its author, mime type and time. A group row shows the room name and
 * avatar and the nickname of the last message's author; a one-to-one row shows the other member's
 * nickname and avatar. The row is redrawn once the user record has arrived.
 */
internal class SetUpRoomListener(private val roomsListener: RoomsListener) : ValueEventListener {

    override fun onDataChange(membersSnapshot: DataSnapshot) {
        // Returns without redrawing: the row keeps whatever the wrapper held before.
        val room = roomsListener.dataSnapshotOfRoom ?: return
        val activity = roomsListener.fragment.activity ?: return
        val wrapper = roomsListener.roomBusinessObjectWrapper
        // These casts throw if a child holds another type, for example a number under "type".
        wrapper.type = room.child("type").value as String?
        wrapper.lastMessage = room.child("last_message").value as String?
        // Firebase gives whole numbers as Long.
        wrapper.lastUserId = (room.child("last_user").value as Number?)?.toLong() ?: 0L
        // A missing timestamp becomes 0.
        wrapper.timestamp = (room.child("timestamp").value as Number?)?.toLong() ?: 0L
        wrapper.mimeType = room.child("mime_type").value as String?
        if (RoomType.GROUP.name == wrapper.type) {
            wrapper.name = room.child("name").value as String?
            wrapper.avatar = room.child("avatar").value as String? ?: ""
            // toString accepts the avatar timestamp whether it is stored as a number or as text;
            // when it is missing it becomes "".
            wrapper.avatarTimestamp = room.child("avatar_timestamp").value?.toString() ?: ""
            // The author is looked up by lastUserId, so a room with no last_user reads
            // chat/users/0.
            roomsListener.users.child(wrapper.lastUserId.toString()).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(userSnapshot: DataSnapshot) {
                    wrapper.lastUserNickName = userSnapshot.child("nickname").value as String?
                    notifyRoomChanged()
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    report(databaseError)
                }
            })
        } else {
            // The current user's id is read from the default preferences and compared as text with
            // the member keys.
            val currentDieserId = LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(activity)).toString()
            // This takes the first member whose key is not the current user. When the room holds
            // only the current user, it returns: nothing is read and the row is not redrawn.
            val otherMember = membersSnapshot.children.firstOrNull { it.key != currentDieserId }?.key ?: return
            roomsListener.users.child(otherMember).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(userSnapshot: DataSnapshot) {
                    wrapper.name = userSnapshot.child("nickname").value as String?
                    wrapper.avatar = userSnapshot.child("avatar").value as String? ?: ""
                    wrapper.avatarTimestamp = userSnapshot.child("avatar_timestamp").value?.toString() ?: ""
                    notifyRoomChanged()
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    report(databaseError)
                }
            })
        }
    }

    /**
     * The row is found by room key at redraw time. Nothing happens when the adapter is null or the
     * key is no longer listed.
     */
    private fun notifyRoomChanged() {
        val adapter = roomsListener.fragment.smartRecyclerAdapter
        adapter?.getItemPositionByKey(roomsListener.roomKey)?.let { adapter.notifyItemChanged(it) }
    }

    override fun onCancelled(databaseError: DatabaseError) {
        report(databaseError)
    }

    /**
     * Shared by all three read paths. The log line names the room key, and the error also goes to
     * the app's exception handler.
     */
    private fun report(databaseError: DatabaseError) {
        if (Smartable.log.isErrorEnabled) {
            Smartable.log.error("An error occurred while setting up the room with key :' " + roomsListener.roomKey + "'", databaseError.toException())
        }
        ActivityController.getInstance().exceptionHandler.reportIssueIfNecessary(true, databaseError.toException())
    }
}
