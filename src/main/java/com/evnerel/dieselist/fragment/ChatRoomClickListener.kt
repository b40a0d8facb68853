/*
 * Opens ChatDetailActivity when the room's view is clicked, passing the wrapper's roomKey under
 * the "roomKey" extra and setting FLAG_ACTIVITY_NO_ANIMATION so the screen appears without a
 * transition.
 */
package com.evnerel.dieselist.fragment

import android.app.Activity
import android.content.Intent
import android.view.View
import com.evnerel.dieselist.ChatDetailActivity

/**
 * Click listener which opens the chat detail screen of the given room.
 */
internal class ChatRoomClickListener(private val activity: Activity, private val businessObject: ChatFragment.RoomBusinessObjectWrapper) : View.OnClickListener {
    override fun onClick(v: View?) {
        val chatIntent = Intent(activity, (ChatDetailActivity::class.java))
                .putExtra("roomKey", businessObject.roomKey)
        chatIntent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
        activity.startActivity(chatIntent)
    }
}
