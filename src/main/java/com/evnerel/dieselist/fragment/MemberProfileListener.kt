package com.evnerel.dieselist.fragment

import android.view.View
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.evnerel.dieselist.R

/**
 * Turns one member's profile into a friend row; the member id is the parent key of memberSnapshot.
 */
class MemberProfileListener(private val outer: AddRoomFragment.MembersListener.MemberListener, private val memberSnapshot: DataSnapshot, private val isAdmin: Boolean?) : ValueEventListener {

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // Any existing rows are cleared first, so the list ends as just the header and this one
        // member.
        if (this.outer.outer.outer.outer.outer.outer.wrappers.size != 0) {
            this.outer.outer.outer.outer.outer.outer.progressSearchBar?.visibility = View.INVISIBLE
            this.outer.outer.outer.outer.outer.outer.searchClear?.visibility = View.VISIBLE
            this.outer.outer.outer.outer.outer.outer.wrappers.clear()
        }
        // -2L stands for a member with no entry in statusMembersMap.
        val status = this.outer.outer.statusMembersMap[memberSnapshot.ref.parent?.key] ?: -2L
        this.outer.outer.outer.outer.outer.outer.wrappers.add(AddRoomFragment.FriendWrapper(AddRoomFragment.ChatDieserBusinessWrapper(
                memberSnapshot.ref.parent?.key
                        ?: "",
                this.outer.outer.key,
                dataSnapshot.child("avatar").value as String?,
                dataSnapshot.child("nickname").value as String?,
                dataSnapshot.child("avatar_timestamp").value?.toString(),
                true,
                status,
                isAdmin ?: false)))

        // The header goes in at index 0 after the friend is added, giving the order [header,
        // friend].
        this.outer.outer.outer.outer.outer.outer.wrappers.add(0, AddRoomFragment.SectionWrapper(this.outer.outer.outer.outer.outer.outer.resources.getString(R.string.Chat_user_name)))

        this.outer.outer.outer.outer.outer.outer.smartRecyclerAdapter?.setWrappers(this.outer.outer.outer.outer.outer.outer.wrappers)
        this.outer.outer.outer.outer.outer.outer.smartRecyclerAdapter?.notifyDataSetChanged()
    }

    override fun onCancelled(databaseError: DatabaseError) {

    }
}
