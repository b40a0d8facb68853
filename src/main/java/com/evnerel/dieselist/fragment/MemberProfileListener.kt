/*
 * Turns one member's profile node into the single result shown in the search list. The fragment is
 * reached through a chain of enclosing listeners. On each profile change the list is replaced with
 * a section header followed by one FriendWrapper, and the adapter is refreshed.
 */
package com.evnerel.dieselist.fragment

import android.view.View
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.evnerel.dieselist.R

class MemberProfileListener(private val outer: MemberUserListener, private val memberSnapshot: DataSnapshot, private val isAdmin: Boolean?) : ValueEventListener {

    private val fragment get() = outer.statusListener.roomsListener.searchListener.watcher.fragment

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // Progress bar and clear button are toggled only when old results existed; an already
        // empty list is simply appended to.
        if (fragment.wrappers.size != 0) {
            fragment.progressSearchBar?.visibility = View.INVISIBLE
            fragment.searchClear?.visibility = View.VISIBLE
            fragment.wrappers.clear()
        }
        // The member key is the parent of the member snapshot's ref; a status missing from
        // statusMembersMap defaults to -2.
        val status = outer.statusListener.statusMembersMap[memberSnapshot.ref.parent?.key] ?: -2L
        fragment.wrappers.add(AddRoomFragment.FriendWrapper(AddRoomFragment.ChatDieserBusinessWrapper(
                memberSnapshot.ref.parent?.key
                        ?: "",
                outer.statusListener.key,
                dataSnapshot.child("avatar").value as String?,
                dataSnapshot.child("nickname").value as String?,
                dataSnapshot.child("avatar_timestamp").value?.toString(),
                true,
                status,
                isAdmin ?: false)))

        // Inserted at index 0 after the friend is added, so the list reads header then member.
        fragment.wrappers.add(0, AddRoomFragment.SectionWrapper(fragment.resources.getString(R.string.Chat_user_name)))

        fragment.smartRecyclerAdapter?.setWrappers(fragment.wrappers)
        fragment.smartRecyclerAdapter?.notifyDataSetChanged()
    }

    /**
     * Cancellation is ignored, so the list keeps whatever it last showed.
     */
    override fun onCancelled(databaseError: DatabaseError) {

    }
}
