/*
 * Opens the chat detail screen for the room the row was built from when that row is tapped.
 */
package com.evnerel.dieselist.fragment

import android.app.Activity
import android.content.Intent
import android.view.View
import com.evnerel.dieselist.ChatDetailActivity
import com.evnerel.dieselist.fragment.AddRoomFragment.ChatDieserBusinessWrapper

internal class FriendRoomClickListener1 (val activity: Activity, val businessObject: ChatDieserBusinessWrapper) : View.OnClickListener {
        override fun onClick(view: View?) {
            // The room key goes in the "roomKey" extra and the screen opens without a transition
            // animation.
            activity.startActivity(Intent(activity, ChatDetailActivity::class.java).putExtra("roomKey", businessObject.key).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))
        }
    }
