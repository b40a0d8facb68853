/*
 * Fills the chat detail screen's wrapper list from a room snapshot through three nested,
 * asynchronous Firebase reads: the room itself, its member list, and then each member's user
 * record. Group rooms get a name header, an add-member button, one row per other member, and a
 * quit or delete dialog chosen by the current user's admin flag. Two-member rooms that are not
 * groups get a header built from the other user and start two block-status checks. All results are
 * written into fields of the shared fragment, and the adapter is refreshed only inside the
 * innermost callbacks, so the list changes only after those reads return.
 */
package com.evnerel.dieselist.fragment

import androidx.preference.PreferenceManager
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.evnerel.dieselist.LogInActivity
import com.evnerel.dieselist.R
import com.evnerel.dieselist.firebase.FirebaseController
import com.evnerel.dieselist.viewmodel.RoomType
import com.evnerel.dieselist.wrappers.ChatDetailInformationWrappers
import com.smartnsoft.droid4me.app.ActivityController
import com.smartnsoft.droid4me.app.Smartable
import rx.Subscriber

/**
 * Every branch changes fields of the passed fragment; roomKey, imagePicker, currentMembers and
 * users must already be set when a room snapshot arrives, or the matching steps are skipped
 * without notice.
 */
internal class FulfillDisplayObjectsListener(val fragment: ChatDetailInformationFragment) : ValueEventListener {


    override fun onDataChange(dataSnapshot: DataSnapshot) {

        // Stored first so the nested member callbacks can read the room type from it later; a
        // newer room snapshot that arrives in the meantime replaces it for them too.
        fragment.currentRoomDataSnapShot = dataSnapshot

        // The header is added here only when both roomKey and imagePicker are set; rooms that are
        // not groups get their header later, from the other user's snapshot.
        if (RoomType.GROUP.name == dataSnapshot.child("type").value) {
            val roomKey = fragment.roomKey
            val imagePicker = fragment.imagePicker
            if (roomKey != null && imagePicker != null) {
                fragment.wrappers.add(ChatDetailInformationFragment.GroupNameWrappers(
                        ChatDetailInformationFragment.GroupNameBusinessWrapper(
                                roomKey,
                                dataSnapshot,
                                imagePicker
                        )
                ))
            }
        }

        // Same type test as above, kept separate so the add-member button always comes after the
        // group header in the list.
        if (RoomType.GROUP.name == dataSnapshot.child("type").value) {
            fragment.wrappers.add(
                    ChatDetailInformationWrappers.ChatButtonWrappers(
                            ChatDetailInformationWrappers.ChatButtonBusinessWrappers(
                                    R.string.DieseGroup_AddDieser,
                                    R.color.white,
                                    R.drawable.ic_plus_symbol_black,
                                    R.drawable.action_background,
                                    AddRoomClickListener(this, dataSnapshot)
                            )
                    )
            )
        }
        val currentMembers = fragment.currentMembers
        // If currentMembers is null nothing more happens: no member rows, no dialog and no adapter
        // refresh.
        currentMembers?.addListenerForSingleValueEvent(object : ValueEventListener {

            override fun onDataChange(membersDataSnapshot: DataSnapshot) {
                val members = membersDataSnapshot.children

                val childrenCount = membersDataSnapshot.childrenCount
                // Counters shared by the asynchronous per-member callbacks
                val i = intArrayOf(0)
                // i counts finished user reads inside callbacks, while idx counts loop passes
                // synchronously in the two-member branch.
                val idx = intArrayOf(0)
                // The cast yields null when the room has no type child, which sends a two-member
                // room to the else branch.
                fragment.roomType = fragment.currentRoomDataSnapShot?.child("type")?.value as String?
                if (childrenCount != 2L || RoomType.GROUP.name == fragment.roomType) {
                    for (user in members) {
                        val id = user.key
                        if (id != null) {
                            val currentUsers = fragment.users

                            // If users is null no callback fires, i never reaches childrenCount,
                            // and the adapter is never refreshed.
                            currentUsers?.child(id)?.addListenerForSingleValueEvent(object : ValueEventListener {

                                override fun onDataChange(dataSnapshot: DataSnapshot) {
                                    // Counts replies rather than matches, so whichever reply
                                    // arrives last, in any order, runs the finishing step below.
                                    i[0]++
                                    val isCurrentUser =
                                            dataSnapshot.key == fragment.dieserId
                                    // The current user is left out of the member rows.
                                    if (!isCurrentUser) {
                                        if (RoomType.GROUP.name == fragment.currentRoomDataSnapShot?.child("type")?.value) {
                                            fragment.wrappers.add(
                                                    ChatDetailInformationWrappers.MemberDieserWrapper(
                                                            dataSnapshot
                                                    )
                                            )

                                        }
                                    }
                                    // With 4 members, the fourth onDataChange sees i[0] == 4 and
                                    // finishes; a cancelled read never advances i, so one failed
                                    // read prevents the refresh.
                                    if (i[0].toLong() == childrenCount) {
                                        //check on quit group/delete group
                                        if (RoomType.GROUP.name == fragment.currentRoomDataSnapShot?.child("type")?.value) {
                                            fragment.dieserId?.let {
                                                // Admin status comes from the members snapshot under
                                                // the current user's id, not from the user record.
                                                val adminData = membersDataSnapshot.child(it).child("is_admin")
                                                // A missing or false is_admin flag selects the
                                                // quit-only dialog in the else branch.
                                                if (adminData.value != null && membersDataSnapshot.child(it).child("is_admin").value as Boolean? == true) {
                                                    // The dialog is only built and stored here; this
                                                    // listener never shows it. For admins, button two
                                                    // leaves the group, button one deletes messages, and
                                                    // the delete button deletes the room using the group
                                                    // title and message strings.
                                                    fragment.adminDialogBottomFragment = DieseListBottomDialogFragment()
                                                            .compute(DialogType.QuitOrDeleteGroup, object :
                                                                    DialogActionProvider {
                                                                override fun onButtonThreeClick() {

                                                                }

                                                                override fun onButtonTwoClick() {
                                                                    fragment.leaveGroup(fragment.requireContext())

                                                                }

                                                                override fun onButtonOneClick() {
                                                                    fragment.deleteMessages()
                                                                }

                                                                override fun onButtonDeleteClick() {
                                                                    fragment.deleteRoom(fragment.context, R.string.ChatDetailInformation_delete_group_title, R.string.ChatDetailInformation_delete_group_message)
                                                                }

                                                            })

                                                } else {
                                                    // Non-admins get a dialog in which button one leaves
                                                    // the group and the other buttons do nothing.
                                                    fragment.adminDialogBottomFragment = DieseListBottomDialogFragment()
                                                            .compute(DialogType.QuitGroup, object :
                                                                    DialogActionProvider {
                                                                override fun onButtonTwoClick() {
                                                                }

                                                                override fun onButtonOneClick() {
                                                                    fragment.leaveGroup(fragment.requireContext())
                                                                }

                                                                override fun onButtonThreeClick() {

                                                                }

                                                                override fun onButtonDeleteClick() {

                                                                }

                                                            })
                                                }
                                            }

                                        }
                                        // Hands the whole wrappers list to the adapter and redraws
                                        // it; firsTime is cleared only after this first full
                                        // build.
                                        fragment.smartRecyclerAdapter?.setWrappers(fragment.wrappers)
                                        fragment.smartRecyclerAdapter?.notifyDataSetChanged()
                                        fragment.firsTime = false
                                    }
                                }

                                // The failure is logged and reported, but the counter is not
                                // advanced, so the refresh above does not run.
                                override fun onCancelled(databaseError: DatabaseError) {
                                    if (Smartable.log.isErrorEnabled) {
                                        Smartable.log.error("An error occurred with firebase", databaseError.toException())
                                    }
                                    ActivityController.getInstance().exceptionHandler.reportIssueIfNecessary(true, databaseError.toException())
                                }
                            })
                        }
                    }
                } else {
                    for (user in members) {
                        // Each key is compared with the signed-in id read from default shared
                        // preferences, so only the other member passes; that member supplies both
                        // otherDieserId and the header.
                        if (user.key != LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(fragment.activity)).toString()) {
                            fragment.otherDieserId = user.key
                            user.key?.let {
                                // The header is built from the other user's snapshot, so a direct
                                // chat shows that user rather than room data.
                                fragment.users?.child(it)?.addListenerForSingleValueEvent(object : ValueEventListener {
                                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                                        val roomKey = fragment.roomKey
                                        val imagePicker = fragment.imagePicker
                                        if (roomKey != null && imagePicker != null) {
                                            fragment.wrappers.add(
                                                    ChatDetailInformationFragment.GroupNameWrappers(
                                                            ChatDetailInformationFragment.GroupNameBusinessWrapper(
                                                                    roomKey,
                                                                    dataSnapshot,
                                                                    imagePicker
                                                            )
                                                    )
                                            )
                                        }
                                        // Refreshes as soon as the one other user loads; no
                                        // counter is needed because only one read is issued.
                                        fragment.smartRecyclerAdapter?.setWrappers(fragment.wrappers)
                                        fragment.smartRecyclerAdapter?.notifyDataSetChanged()
                                        fragment.firsTime = false
                                    }

                                    override fun onCancelled(databaseError: DatabaseError) {
                                        if (Smartable.log.isErrorEnabled) {
                                            Smartable.log.error("Error while try to connect to the users", databaseError.toException())
                                        }
                                    }
                                })
                            }
                        }
                        // True only on the last pass (idx 1 when childrenCount is 2), so
                        // otherDieserId has been set by then whatever order the members come in.
                        if (idx[0] == (childrenCount - 1).toInt()) {
                            // The ids are passed as current then other, and the result goes to
                            // isBlocked; the reversed call below stores its result in
                            // hasBeenBlocked.
                            FirebaseController.isUserBlocked(fragment.dieserId, fragment.otherDieserId)
                                    .subscribe(object : Subscriber<Boolean>() {
                                        override fun onCompleted() {

                                        }

                                        override fun onError(e: Throwable?) {

                                        }

                                        override fun onNext(status: Boolean?) {
                                            fragment.isBlocked = status
                                        }

                                    })
                            FirebaseController.isUserBlocked(fragment.otherDieserId, fragment.dieserId)
                                    .subscribe(object : Subscriber<Boolean>() {
                                        override fun onCompleted() {

                                        }

                                        override fun onError(e: Throwable?) {

                                        }

                                        override fun onNext(status: Boolean?) {
                                            fragment.hasBeenBlocked = status
                                        }

                                    })
                        }
                        // Incremented after the check, so during each pass idx holds that pass's
                        // zero-based position.
                        idx[0]++
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                if (Smartable.log.isErrorEnabled) {
                    Smartable.log.error("Error while try to connect to the members", databaseError.toException())
                }
            }
        })
    }

    /**
     * A failed room read is only logged; the wrappers and adapter stay as they were.
     */
    override fun onCancelled(databaseError: DatabaseError) {
        if (Smartable.log.isErrorEnabled) {
            Smartable.log.error("Error while try to connect to the room", databaseError.toException())
        }
    }
}
