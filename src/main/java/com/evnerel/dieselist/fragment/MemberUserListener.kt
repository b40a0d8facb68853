/*
 * Handles one room's member list during the friend search. Each callback bumps a counter shared by
 * the rooms of one searched user. A room with exactly two members, one being that user, triggers a
 * profile request. The first callback rebuilds the result list with a section header above the
 * first matched user's row.
 */
package com.evnerel.dieselist.fragment

import android.view.View
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.evnerel.dieselist.R

class MemberUserListener(val statusListener: MemberStatusListener) : ValueEventListener {

    override fun onDataChange(memberDataSnapShot: DataSnapshot) {
        // The counter starts at -1 in UserRoomsListener, so the first callback for a key brings it
        // to 0.
        statusListener.index[0] += 1
        // Two children means a two-member room; the profile is only requested when the searched
        // key is one of them.
        if (memberDataSnapShot.childrenCount == 2L) {
            val value = memberDataSnapShot.child(statusListener.key).value
            if (value != null) {
                val isAdmin = memberDataSnapShot.child(statusListener.key).child("is_admin").value as Boolean?
                statusListener.roomsListener.searchListener.watcher.fragment.users?.child(statusListener.key)?.addListenerForSingleValueEvent(MemberProfileListener(this, memberDataSnapShot, isAdmin))
            }
        }
        // Only the first callback for this key rebuilds the list, so rows added later are kept.
        if (statusListener.index[0] != 0) return
        // The rebuild drops entries from earlier searches and hides the spinner first.
        if (statusListener.roomsListener.searchListener.watcher.fragment.wrappers.size != 0) {
            statusListener.roomsListener.searchListener.watcher.fragment.progressSearchBar?.visibility = View.INVISIBLE
            statusListener.roomsListener.searchListener.watcher.fragment.searchClear?.visibility = View.VISIBLE
            statusListener.roomsListener.searchListener.watcher.fragment.wrappers.clear()
        }
        // The row comes from the first user entry picked in UserSearchListener, reading avatar,
        // nickname and avatar_timestamp from its value map.
        statusListener.roomsListener.searchListener.watcher.fragment.wrappers.add(AddRoomFragment.FriendWrapper(AddRoomFragment.ChatDieserBusinessWrapper(statusListener.roomsListener.userMap.key as String, statusListener.roomsListener.userMap.key as String, (statusListener.roomsListener.userMap.value as HashMap<*, *>)["avatar"] as String?, (statusListener.roomsListener.userMap.value as HashMap<*, *>)["nickname"] as String?, (statusListener.roomsListener.userMap.value as HashMap<*, *>)["avatar_timestamp"]?.toString(), false, -1, false)))
        // Inserting at index 0 puts the section title above the user row.
        statusListener.roomsListener.searchListener.watcher.fragment.wrappers.add(0, AddRoomFragment.SectionWrapper(statusListener.roomsListener.searchListener.watcher.fragment.resources.getString(R.string.Chat_user_name)))
        statusListener.roomsListener.searchListener.watcher.fragment.smartRecyclerAdapter?.setWrappers(statusListener.roomsListener.searchListener.watcher.fragment.wrappers)
        statusListener.roomsListener.searchListener.watcher.fragment.smartRecyclerAdapter?.notifyDataSetChanged()
    }

    override fun onCancelled(p0: DatabaseError) {

    }
}
