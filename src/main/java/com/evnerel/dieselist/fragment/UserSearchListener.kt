/*
 * Handles the nickname query result and keeps the snapshot on the fragment. When any user matched,
 * it picks the first entry and loads the current user's rooms for UserRoomsListener. With no match
 * it swaps the spinner back to the clear button.
 */
package com.evnerel.dieselist.fragment

import android.view.View
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class UserSearchListener(val watcher: SearchTextWatcher) : ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        watcher.fragment.userDataSnapShot = snapshot
        // A query with no matches gives a null value, which takes the else branch.
        val userWrapperMap = snapshot.value as HashMap<*, *>?
        if (userWrapperMap != null) {
            watcher.fragment.progressSearchBar?.visibility = View.VISIBLE
            watcher.fragment.searchClear?.visibility = View.INVISIBLE
            val map = userWrapperMap.entries.iterator().next()
            watcher.fragment.users?.child(watcher.fragment.currentDieserId.toString())?.child("rooms")?.addListenerForSingleValueEvent(UserRoomsListener(this, userWrapperMap, map))
        } else {
            watcher.fragment.searchClear?.visibility = View.VISIBLE
            watcher.fragment.progressSearchBar?.visibility = View.INVISIBLE
        }
        watcher.fragment.smartRecyclerAdapter?.notifyDataSetChanged()
    }

    override fun onCancelled(p0: DatabaseError) {

    }
}
