/*
 * Builds the fragment's room list from Firebase, one room at a time, through nested one-shot
 * reads. The outer callback stores the room snapshot, then reads that room's members. For group
 * rooms the members callback adds a row built from the room data. For one-to-one rooms it checks
 * the room status and then loads the other member's user record. The index and indexOne arrays act
 * as counters shared by every listener made for the same load. Once the counter reaches the last
 * expected room, a section header is inserted and the adapter is refreshed. If there are no rooms,
 * the empty view is shown instead.
 */
package com.evnerel.dieselist.fragment

import android.view.View
import androidx.preference.PreferenceManager
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.evnerel.dieselist.LogInActivity
import com.evnerel.dieselist.R
import com.evnerel.dieselist.fragment.AddRoomFragment.ChatDieserBusinessWrapper
import com.evnerel.dieselist.fragment.AddRoomFragment.ChatDieserWrapper
import com.evnerel.dieselist.fragment.AddRoomFragment.SectionWrapper
import com.evnerel.dieselist.viewmodel.RoomType
import com.smartnsoft.droid4me.app.Smartable

/**
 * roomDataSnapShot only gives the key used to find members. The snapshot passed to onDataChange
 * gives the room's type, name and avatar. childrenCount is the number of rooms the shared counter
 * is compared against.
 */
class RoomSnapshotListener (val computeRoomsListener: RoomsValueListener,
                            val index: IntArray,
                            val childrenCount: Long,
                            val indexOne: IntArray,
                            val members: DatabaseReference,
                            val roomDataSnapShot: DataSnapshot
                            ) : ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot) {

        // The snapshot is stored before the activity check below, so roomSnapShots still grows
        // when the fragment's activity has gone.
        computeRoomsListener.roomSnapShots.add(dataSnapshot)

        // This is a single read, so the callback runs at most once for this room.
        members.child(roomDataSnapShot.key?: "").child("members")
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(memberDataSnapShot: DataSnapshot) {

                        // The counter goes up on every members response, before the activity check
                        // and whatever the room type. Skipped rooms still count toward the
                        // last-room test below.
                        index[0]++

                        if ((computeRoomsListener.fragment.activity == null) || computeRoomsListener.fragment.activity!=null && computeRoomsListener.fragment.activity!!.isDestroyed) {

                            // If there is no live activity, nothing is added. The header and
                            // empty-view steps are also skipped for this response.
                            if (Smartable.log.isInfoEnabled) {
                                Smartable.log.info("OnDataChange - activityWeakReference has been destroyed we remove the listener")
                            }
                            members.child(roomDataSnapShot.key ?: "").child("members")
                                    .removeEventListener(this)
                            return
                        }

                        // The type comes from the outer callback's snapshot, not from
                        // roomDataSnapShot.
                        val childType = dataSnapshot.child("type").value as String?
                        if (RoomType.GROUP.name == childType && computeRoomsListener.roomType == RoomType.GROUP) {
                            // A group row is added at once. Its key is the parent of the members
                            // node, which is the room key. The second field is empty and the
                            // marker value is -1L. A missing avatar_timestamp becomes the text
                            // "null" through the string template.
                            computeRoomsListener.fragment.wrappers.add(
                                    ChatDieserWrapper(
                                            ChatDieserBusinessWrapper(
                                                    memberDataSnapShot.ref.parent?.key?: "",
                                                    "",
                                                    dataSnapshot.child("avatar").value as String?,
                                                    dataSnapshot.child("name").value as String?,
                                                    "${dataSnapshot.child("avatar_timestamp").value}"
                                                    , false, -1L, false))
                            )
                            // The shared counter and total are handed to the fragment after each
                            // row is added.
                            computeRoomsListener.fragment.notifyDataSetChanged(
                                    index, childrenCount)
                        } else if (RoomType.ONE_TO_ONE.name == childType
                                && computeRoomsListener.roomType == RoomType.ONE_TO_ONE) {

                            // This counts one-to-one rooms only, and nothing in this class reads
                            // it.
                            indexOne[0]++
                            memberDataSnapShot.ref.parent?.child("status")
                                    ?.addListenerForSingleValueEvent(object : ValueEventListener {
                                        // Only a status that is a Long equal to 1 produces a row.
                                        // A missing or different status just notifies the fragment
                                        // through the else branch.
                                        override fun onDataChange(statusDataSnapShot: DataSnapshot) {

                                            // The activity is checked again because this callback
                                            // arrives later, after the earlier check.
                                            if (computeRoomsListener.fragment.activity != null
                                                    && statusDataSnapShot.value != null && statusDataSnapShot.value as Long == 1L) {

                                                // The loop finds the first member who is not the
                                                // current user and fetches that user. For members
                                                // [me, bob], the "me" pass notifies at the bottom of
                                                // the loop and the "bob" pass fetches and breaks.
                                                // For [bob, me], it fetches and breaks with no extra
                                                // notify.
                                                for (dieserSnapShot in memberDataSnapShot.children) {
                                                    // We filter the current user
                                                    if (dieserSnapShot.key != LogInActivity.getCurrentDieserId(
                                                                    PreferenceManager.getDefaultSharedPreferences(
                                                                            computeRoomsListener.fragment.context)).toString()) {
                                                        // User records are read from chat/users/<member id>.
                                                        val ref = FirebaseDatabase.getInstance().reference
                                                                .root.child("chat").child("users")
                                                        val userId = dieserSnapShot.key
                                                        val user = ref.child(userId ?: "")

                                                        // This row arrives after its own read completes,
                                                        // which can be after the header step below has
                                                        // already run. In share modes the one-to-one header
                                                        // sits at the list's size at that moment, so rows
                                                        // that arrive later end up after it.
                                                        user.addListenerForSingleValueEvent(object : ValueEventListener {
                                                            override fun onDataChange(userDataSnapShot: DataSnapshot) {
                                                                computeRoomsListener.fragment.wrappers.add(
                                                                        ChatDieserWrapper(
                                                                                ChatDieserBusinessWrapper(
                                                                                        memberDataSnapShot.ref.parent?.key?: "",
                                                                                        userDataSnapShot.key ?: "",
                                                                                        userDataSnapShot.child("avatar").value as String?,
                                                                                        userDataSnapShot.child("nickname").value as String?,
                                                                                        "${userDataSnapShot.child("avatar_timestamp").value}"
                                                                                        , false, 1L, false))
                                                                )
                                                                computeRoomsListener.fragment.notifyDataSetChanged(
                                                                        index, childrenCount)
                                                            }

                                                            // A failed user read adds no row and does not notify
                                                            // the fragment.
                                                            override fun onCancelled(databaseError: DatabaseError) {
                                                                // Nothing
                                                            }
                                                        })
                                                        // Only one other member is looked up per one-to-one
                                                        // room.
                                                        break
                                                    }
                                                    // This runs only for members skipped as the current
                                                    // user before the other member is found.
                                                    computeRoomsListener.fragment.notifyDataSetChanged(
                                                            index, childrenCount)
                                                }
                                            } else {
                                                computeRoomsListener.fragment
                                                        .notifyDataSetChanged(index, childrenCount)
                                            }
                                        }

                                        // A failed status read is ignored, so that room adds no
                                        // row and does not notify.
                                        override fun onCancelled(databaseError: DatabaseError) {
                                            // Nothing
                                        }
                                    })
                        }

                        // This fires when the incremented counter equals childrenCount - 1. For
                        // example, with childrenCount 3 it fires on the response that brings the
                        // counter to 2, and it does not fire again as the counter grows. Otherwise
                        // the empty view is shown when there are no rooms, or when the list holds
                        // exactly two wrappers outside CREATE_ROOM mode.
                        if (index[0].toLong() == childrenCount - 1 && childrenCount > 0) {

                            when {
                                // In share modes a group header goes on top at index 0, while a
                                // one-to-one "recents" header is added at the current end. The
                                // group plural is asked for with quantity 1.
                                computeRoomsListener.fragment.roomModeType == AddRoomFragment.RoomModeType.ADD_SHARE_ACTION
                                        || computeRoomsListener.fragment.roomModeType == AddRoomFragment.RoomModeType.SHARE_ACTION -> {
                                    computeRoomsListener.fragment.wrappers.add(
                                            if (RoomType.GROUP == computeRoomsListener.roomType)
                                                0
                                            else
                                                computeRoomsListener.fragment.wrappers.size,
                                            SectionWrapper(
                                                    if (RoomType.ONE_TO_ONE == computeRoomsListener.roomType)
                                                        computeRoomsListener.fragment.resources
                                                                .getString(R.string.Chat_recents)
                                                    else
                                                        computeRoomsListener.fragment.resources
                                                                .getQuantityString(
                                                                        R.plurals.group,
                                                                        1))
                                    )
                                }
                                // In ADD_DIESER mode the user-name header always goes at position
                                // 0.
                                computeRoomsListener.fragment.roomModeType
                                        == AddRoomFragment.RoomModeType.ADD_DIESER ->
                                    computeRoomsListener.fragment.wrappers.add(
                                            0,
                                            SectionWrapper(computeRoomsListener.fragment.resources.getString(R.string.Chat_user_name))
                                    )
                                else -> {
                                    // Nothing
                                }
                            }

                            // The adapter may not exist yet. In that case the header is only added
                            // to wrappers and nothing is refreshed here.
                            if (computeRoomsListener.fragment.smartRecyclerAdapter != null) {
                                computeRoomsListener.fragment.smartRecyclerAdapter!!.notifyDataSetChanged()
                            }
                        } else if (childrenCount == 0L
                                || (computeRoomsListener.fragment.wrappers.size == 2
                                        && computeRoomsListener.fragment.roomModeType
                                != AddRoomFragment.RoomModeType.CREATE_ROOM)) {

                            // Hides the search and the list
                            computeRoomsListener.fragment.searchLayout?.visibility = View.GONE
                            computeRoomsListener.fragment.recyclerView?.visibility = View.GONE

                            // Displays the empty view
                            computeRoomsListener.fragment.emptyView?.visibility = View.VISIBLE
                        }
                    }

                    // A failed members read leaves the counter unchanged, so the last-room step
                    // may never run for this load.
                    override fun onCancelled(databaseError: DatabaseError) {
                        if (Smartable.log.isErrorEnabled) {
                            Smartable.log.error("An error occurred while try to add listener to the members with key :' "
                                    + roomDataSnapShot.key + "'")
                        }
                    }
                })
    }

    /**
     * A failed read of the room data is only logged, and no members read is started.
     */
    override fun onCancelled(databaseError: DatabaseError) {
        if (Smartable.log.isErrorEnabled) {
            Smartable.log.error("Error while try to connect to the rooms", databaseError.toException())
        }
    }
}
