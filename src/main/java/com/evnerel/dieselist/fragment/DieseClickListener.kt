/*
 * Copies AddActionFragment's form into its action view model on click, then either updates the
 * existing action through FirebaseController, where ActionUpdateSubscriber broadcasts the change
 * and goes back, or opens AddRoomActivity in add-share mode carrying the action and folder.
 */
package com.evnerel.dieselist.fragment

import android.content.Intent
import android.view.View
import com.evnerel.dieselist.AddRoomActivity
import com.evnerel.dieselist.firebase.FirebaseController

internal class DieseClickListener internal constructor(internal val fragment: AddActionFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        // Copies every field before the branch so both the update and the room screen receive the
        // current form values.
        fragment.actionViewModel?.timestamp = fragment.dieseDate.timeInMillis
        fragment.actionViewModel?.location = fragment.location?.text.toString()
        fragment.actionViewModel?.comment = fragment.comment?.text.toString()
        fragment.actionViewModel?.orgasm = fragment.orgasmCount
        fragment.actionViewModel?.round = fragment.roundCount
        if (fragment.isEditMode) {
            FirebaseController.updateAction(fragment.folderViewModel, fragment.actionViewModel).subscribe(ActionUpdateSubscriber(this))
        } else {
            fragment.startActivity(Intent(fragment.activity, AddRoomActivity::class.java)
                    .putExtra("actionExtra", fragment.actionViewModel)
                    .putExtra("folderExtra", fragment.folderViewModel)
                    .putExtra(AddRoomFragment.ROOM_MODE_EXTRA, AddRoomFragment.RoomModeType.ADD_SHARE_ACTION))
        }
    }
}
