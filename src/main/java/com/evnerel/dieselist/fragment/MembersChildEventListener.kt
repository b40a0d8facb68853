/*
 * Watches a chat's member list and, after the initial load, inserts each newly added member into
 * the fragment's recycler adapter. The new child's key is used to read that user's record once,
 * and the record is wrapped as a MemberDieserWrapper.
 */
package com.evnerel.dieselist.fragment

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.evnerel.dieselist.wrappers.ChatDetailInformationWrappers
import com.smartnsoft.droid4me.app.ActivityController
import com.smartnsoft.droid4me.app.Smartable

internal  class MembersChildEventListener(val fragment : ChatDetailInformationFragment) : ChildEventListener {
    /**
     * Errors are logged and passed to the droid4me exception handler for reporting.
     */
    override fun onCancelled(databaseError: DatabaseError) {
        if (Smartable.log.isErrorEnabled)
            Smartable.log.error("An error occurred with firebase", databaseError.toException())
        ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException())
    }

    override fun onChildMoved(dataSnapshot: DataSnapshot, previousKey: String?) {
    }

    override fun onChildChanged(dataSnapshot: DataSnapshot, previousKey: String?) {
    }

    override fun onChildAdded(dataSnapshot: DataSnapshot, previousKey: String?) {
        // While fragment.firsTime is true, added members are ignored entirely.
        if (!fragment.firsTime) {
            dataSnapshot.key?.let { key ->
                fragment.users?.child(key)?.addListenerForSingleValueEvent(
                    object: ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            val model = ChatDetailInformationWrappers.MemberDieserWrapper(dataSnapshot)
                            // The item goes at index 2, so the adapter must already hold at least
                            // two items. With 2 items the member becomes the third item; with 1
                            // item or no adapter, nothing is added.
                            if (fragment.smartRecyclerAdapter?.itemCount ?: 0 >= 1 + 1) {
                                fragment.smartRecyclerAdapter?.addItem(2, model)
                                fragment.smartRecyclerAdapter?.notifyItemInserted(2)
                            }
                        }

                        // A failed user read is ignored, so that member never appears.
                        override fun onCancelled(databaseError: DatabaseError) {

                        }

                    })
            }
        }
    }

    override fun onChildRemoved(dataSnapshot: DataSnapshot) {
    }
}
