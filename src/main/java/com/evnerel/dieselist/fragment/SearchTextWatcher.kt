/*
 * Drives the add-room search box by lower-casing typed text in place and reacting to each change.
 * In ADD_FRIEND mode, non-empty text that differs from the current user's nickname clears the list
 * and shows the spinner. It then queries users whose nickname equals the text and hands the result
 * to UserSearchListener. In other modes it filters the existing wrappers and animates the adapter
 * to the result.
 */
package com.evnerel.dieselist.fragment

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import java.util.Locale

class SearchTextWatcher(val fragment: AddRoomFragment) : TextWatcher {

    override fun afterTextChanged(s: Editable) {
        // Replaces every upper case match with its lower case form
        val m = AddRoomFragment.UPPER_CASE_REGEX.matcher(s)
        while (m.find()) {
            val subSequence = s.subSequence(m.start(), m.end())
            s.replace(m.start(), m.end(), subSequence.toString().lowercase(Locale.getDefault()))
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (fragment.roomModeType === AddRoomFragment.RoomModeType.ADD_FRIEND && s.toString() != fragment.currentDieser?.nickName && s.isNotEmpty()) {
            fragment.searchClear?.visibility = if (s.isNotEmpty()) View.INVISIBLE else View.VISIBLE
            fragment.progressSearchBar?.visibility = if (s.isNotEmpty()) View.VISIBLE else View.INVISIBLE
            fragment.wrappers.clear()
            fragment.smartRecyclerAdapter?.setWrappers(fragment.wrappers)
            fragment.smartRecyclerAdapter?.notifyDataSetChanged()
            // keepSynced(true) keeps the members node cached locally, and the member listeners
            // read it later in this search.
            fragment.members?.keepSynced(true)
            // equalTo needs the whole nickname, so typing "bo" while looking for "bob" returns an
            // empty snapshot.
            fragment.users?.orderByChild("nickname")?.equalTo(s.toString())?.addListenerForSingleValueEvent(UserSearchListener(this))
        } else {
            when {
                // In ADD_FRIEND mode this branch covers empty text or text equal to the current
                // user's nickname: the list is emptied and no query runs.
                fragment.roomModeType === AddRoomFragment.RoomModeType.ADD_FRIEND -> {
                    fragment.wrappers.clear()
                    fragment.smartRecyclerAdapter?.setWrappers(fragment.wrappers)
                    fragment.smartRecyclerAdapter?.notifyDataSetChanged()
                    fragment.progressSearchBar?.visibility = View.INVISIBLE
                    fragment.searchClear?.visibility = if (s.isNotEmpty()) View.VISIBLE else View.INVISIBLE
                }
                else -> {
                    val s1 = if (s.isNotEmpty()) View.VISIBLE else View.INVISIBLE
                    fragment.searchClear?.visibility = s1
                    val activity = fragment.activity
                    if (activity != null) {
                        val filteredModelList = fragment.filter(activity, fragment.wrappers, s.toString())
                        if (fragment.smartRecyclerAdapter != null) {
                            fragment.smartRecyclerAdapter?.animateTo(filteredModelList)
                            fragment.recyclerView?.scrollToPosition(0)
                        }
                    }
                }
            }
        }
    }
}
