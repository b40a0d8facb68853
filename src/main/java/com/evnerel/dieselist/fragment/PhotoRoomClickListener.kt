/*
 * Opens the photo screen for a chat room on click. It passes the wrapped snapshot's key under the
 * room key extra and does nothing when there is no activity.
 */
package com.evnerel.dieselist.fragment

import android.app.Activity
import android.content.Intent
import android.view.View
import com.evnerel.dieselist.PhotoDieseActivity

internal class PhotoRoomClickListener(private val activity: Activity?, private val businessObject: ChatDetailInformationFragment.GroupNameBusinessWrapper) : View.OnClickListener {
    override fun onClick(v: View) {
        if (activity != null) {
            activity.startActivity(Intent(activity, PhotoDieseActivity::class.java).putExtra(PhotoDieseFragment.ROOM_KEY_EXTRA, businessObject.dataSnapshot.key))
        }
    }
}
