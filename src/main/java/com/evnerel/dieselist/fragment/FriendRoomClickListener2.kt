/*
 * Handles a tap on a room row by starting the chat detail screen for that room.
 */
package com.evnerel.dieselist.fragment

import android.app.Activity
import android.content.Intent
import android.view.View
import com.evnerel.dieselist.ChatDetailActivity
import com.evnerel.dieselist.fragment.AddRoomFragment.ChatDieserBusinessWrapper

internal class FriendRoomClickListener2 (val activity: Activity,val businessObject: ChatDieserBusinessWrapper) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The key is read at click time and sent as "roomKey", with the transition animation
        // turned off.
        activity.startActivity(Intent(activity, ChatDetailActivity::class.java).putExtra("roomKey", businessObject.key).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))
    }
}
