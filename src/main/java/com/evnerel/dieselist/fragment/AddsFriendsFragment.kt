/*
 * Reuses AddRoomFragment for adding friends: it writes the ADD_FRIEND mode into the host intent,
 * lets the parent build its views, then attaches the nickname search watcher to the parent's
 * search field.
 */
package com.evnerel.dieselist.fragment

import android.view.View
import com.evnerel.dieselist.R
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations

/**
 * Add-friend screen of AddFriendsActivity: AddRoomFragment in ADD_FRIEND mode, whose search field
 * looks a user up by exact nickname in chat/users (SearchTextWatcher). A found user's row sends the
 * friend request (AddRoomFragment.createNewRoom) or opens SendMessageDialog.
 */
@ActivityAnnotations.FragmentAnnotation(fragmentTitleIdentifier = R.string.Menu_AddFriends, homeAsBack = true, layoutIdentifier = R.layout.add_room_fragment)
class AddsFriendsFragment : AddRoomFragment() {

    override fun onRetrieveDisplayObjects(view: View) {
        // AddRoomFragment reads its mode from the intent, which AddFriendsActivity starts without.
        activity?.intent?.putExtra(ROOM_MODE_EXTRA, RoomModeType.ADD_FRIEND)
        // Must come after the putExtra above, so that the mode is already in the intent when the
        // parent reads it.
        super.onRetrieveDisplayObjects(view)
        // With a null search field, no watcher is attached.
        search?.addTextChangedListener(SearchTextWatcher(this))
    }
}
