/*
 * Handles the member list of a one-to-one room, reached from the chat fragment four parent hops
 * away. It walks the members and, for the first one whose key differs from the current user's id,
 * loads that user once through a UsersListener, which then builds the room's entry. A member that
 * is not loaded falls through to a last-room check, where this listener settles the list, search,
 * empty and progress views on the UI thread itself.
 */
package com.evnerel.dieselist.fragment

import android.view.View
import androidx.preference.PreferenceManager
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.evnerel.dieselist.LogInActivity

class RoomMembersListener(val parent: RoomValueListener, val roomDataSnapShot: DataSnapshot) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        for (userDataSnapShot in snapshot.children) {
            if (parent.parent.parent.parent.activity != null && parent.parent.parent.parent.activity?.isDestroyed == false) {
                // Loads the other member of the one-to-one room, skipping the current user
                if (userDataSnapShot.key != LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(parent.parent.parent.parent.context)).toString()) {
                    FirebaseDatabase.getInstance().reference.root.child("chat").child("users")
                            .child(userDataSnapShot.key ?: "")
                            .addListenerForSingleValueEvent(UsersListener(this))
                    // Returning after the first other member means each one-to-one room starts at
                    // most one user load and so adds at most one entry.
                    return
                }
            }
            // index[0] was already advanced by RoomValueListener for this room; with childrenCount
            // 3, a value of 2 marks this room as the last one.
            if (parent.index[0].toLong() == parent.childrenCount - 1) {
                parent.parent.parent.parent.activity?.runOnUiThread {
                    parent.parent.parent.parent.progressBar?.visibility = View.GONE
                    // Entries may still be empty here, for example when every room was one-to-one
                    // and no other member was loaded.
                    if (parent.parent.parent.parent.wrappers.isNotEmpty()) {
                        parent.parent.parent.parent.emptyView?.visibility = View.GONE
                        parent.parent.parent.parent.searchLayout?.visibility = View.VISIBLE
                        parent.parent.parent.parent.recyclerView?.visibility = View.VISIBLE
                        parent.parent.parent.parent.recyclerView?.bringToFront()
                    } else {
                        parent.parent.parent.parent.recyclerView?.visibility = View.GONE
                        parent.parent.parent.parent.searchLayout?.visibility = View.GONE
                        parent.parent.parent.parent.emptyView?.visibility = View.VISIBLE
                        parent.parent.parent.parent.emptyView?.bringToFront()
                    }

                }
            }
        }
    }

    /**
     * Failures on the member read are ignored, so no entry or view update follows.
     */
    override fun onCancelled(error: DatabaseError) {
    }
}
