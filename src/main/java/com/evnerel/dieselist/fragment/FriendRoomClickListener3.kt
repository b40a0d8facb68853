/*
 * When a room row is clicked, this listener starts the chat detail screen for that room.
 */
package com.evnerel.dieselist.fragment

import android.app.Activity
import android.content.Intent
import android.view.View
import com.evnerel.dieselist.ChatDetailActivity
import com.evnerel.dieselist.fragment.AddRoomFragment.ChatDieserBusinessWrapper

internal class FriendRoomClickListener3 (val activity: Activity, val businessObject: ChatDieserBusinessWrapper) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The "roomKey" extra carries the wrapper's key, and the no-animation flag drops the
        // screen transition.
        activity.startActivity(Intent(activity, ChatDetailActivity::class.java).putExtra("roomKey", businessObject.key).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))
    }
}
