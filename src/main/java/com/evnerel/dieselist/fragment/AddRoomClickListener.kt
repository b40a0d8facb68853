/*
 * Opens AddRoomActivity when a view is clicked, passing the current room's key, the ADD_DIESER
 * mode and the group's name read from the snapshot's "name" child, so that screen can add diesers
 * to this group.
 */
package com.evnerel.dieselist.fragment

import android.content.Intent
import android.view.View
import com.google.firebase.database.DataSnapshot
import com.evnerel.dieselist.AddRoomActivity

internal class AddRoomClickListener(
    private val outer: FulfillDisplayObjectsListener,
    private val dataSnapshot: DataSnapshot
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val fragment = outer.fragment
        fragment.startActivity(Intent(fragment.context, AddRoomActivity::class.java).putExtra(
            "roomKey", fragment.currentRoom?.key
        ).putExtra(
            AddRoomFragment.ROOM_MODE_EXTRA, AddRoomFragment.RoomModeType.ADD_DIESER).putExtra(
            AddRoomFragment.GROUP_NAME_EXTRA,
            dataSnapshot.child("name").value as String?
        ))
    }
}
