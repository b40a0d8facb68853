/*
 * Receives the current user's room list and, for every user matched by the nickname search, starts
 * one members lookup per room. Each matched key gets its own status map and a counter starting at
 * -1, shared by that key's room listeners. If the result list is still empty, the first matched
 * user is shown at once. Errors are logged and reported through the activity controller.
 */
package com.evnerel.dieselist.fragment

import android.view.View
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.evnerel.dieselist.R
import com.smartnsoft.droid4me.app.ActivityController
import com.smartnsoft.droid4me.app.Smartable

class UserRoomsListener(val searchListener: UserSearchListener, private val userWrapperMap: HashMap<*, *>, val userMap: Map.Entry<*, *>) : ValueEventListener {
    override fun onDataChange(roomDataSnapShot: DataSnapshot) {
        for (entry in userWrapperMap.entries) {
            val childKey = entry.key as String
            // A one-element array lets the per-room listeners share and bump one counter; -1 means
            // no members callback has come back yet.
            val index = intArrayOf(-1)
            val statusMembersMap = HashMap<String, Long>()
            val iterator = roomDataSnapShot.children.iterator()
            while (iterator.hasNext()) {
                // Each child of the rooms snapshot is used only for its key, which names a node
                // under members.
                val roomKey = iterator.next().key ?: ""
                searchListener.watcher.fragment.members?.child(roomKey)?.addListenerForSingleValueEvent(MemberStatusListener(this, statusMembersMap, index, childKey))
            }
        }
        // Only an empty list gets this row and header; a list already filled is left for
        // MemberUserListener to rebuild.
        if (searchListener.watcher.fragment.wrappers.size == 0) {
            searchListener.watcher.fragment.wrappers.add(AddRoomFragment.FriendWrapper(AddRoomFragment.ChatDieserBusinessWrapper(userMap.key as String, userMap.key as String, (userMap.value as HashMap<*, *>)["avatar"] as String?, (userMap.value as HashMap<*, *>)["nickname"] as String?, (userMap.value as HashMap<*, *>)["avatar_timestamp"]?.toString(), false, -1, false)))
            // The header needs resources, so it is skipped when the fragment has no context.
            if (searchListener.watcher.fragment.context != null) {
                searchListener.watcher.fragment.wrappers.add(0, AddRoomFragment.SectionWrapper(searchListener.watcher.fragment.resources.getString(R.string.Chat_user_name)))
            }
            searchListener.watcher.fragment.smartRecyclerAdapter?.setWrappers(searchListener.watcher.fragment.wrappers)
            searchListener.watcher.fragment.smartRecyclerAdapter?.notifyDataSetChanged()
            searchListener.watcher.fragment.progressSearchBar?.visibility = View.INVISIBLE
            searchListener.watcher.fragment.searchClear?.visibility = View.VISIBLE
        }
    }

    override fun onCancelled(firebaseError: DatabaseError) {
        if (Smartable.log.isErrorEnabled) {
            Smartable.log.error("An error occurred with firebase", firebaseError.toException())
        }
        ActivityController.getInstance().exceptionHandler.reportIssueIfNecessary(true, firebaseError.toException())
    }
}
