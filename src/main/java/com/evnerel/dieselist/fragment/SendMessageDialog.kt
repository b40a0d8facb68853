/*
 * Builds an AlertDialog whose message and positive label follow the mode. The caller sets the mode
 * with setMode before showing; it is then saved with the instance state, because a recreated
 * dialog is a new instance that setMode never reached. The arguments are read again at each
 * creation, so the dialog text comes from them and not from fields.
 */
package com.evnerel.dieselist.fragment

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.evnerel.dieselist.ChatDetailActivity
import com.evnerel.dieselist.R

/**
 * Dialog opened from a friend row of the add-friend list. Its arguments are "key_1" (the room
 * key), "key_object" (the row's AddRoomFragment.ChatDieserBusinessWrapper) and "key_status" (the
 * room status). The mode gives the message: the friend asked to add you (MODE_AUTHORISATION; the
 * request is answered in the conversation), you wait for their answer
 * (MODE_CONFIRM_AUTHORISATION), or you are connected (MODE_CONNECTED). The positive button opens
 * the conversation.
 */
class SendMessageDialog : DialogFragment() {

    /**
     * Used when setMode is never called.
     */
    private var mode = MODE_CONNECTED

    fun setMode(mode: Int) {
        this.mode = mode
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A saved mode wins over the field, which holds its default on a recreated instance.
        savedInstanceState?.let { mode = it.getInt(MODE_KEY, mode) }
        val roomKey = arguments?.getString("key_1")
        // A missing argument gives a null friend, so the title and the name in the message are
        // empty.
        val friend = arguments?.getSerializable("key_object") as AddRoomFragment.ChatDieserBusinessWrapper?
        val name = friend?.name ?: ""
        val message = when (mode) {
            MODE_AUTHORISATION -> getString(R.string.Addfriends_wish_add_you, name)
            MODE_CONFIRM_AUTHORISATION -> getString(R.string.Addfriends_waiting_response)
            else -> getString(R.string.Addfriends_connected)
        }
        // Connected gives "send message"; both authorisation modes give "open conversation". A
        // mode outside the three, such as 5, shows the connected message with the "open
        // conversation" label.
        val positive = if (mode == MODE_CONNECTED) R.string.SendMessage_send_message else R.string.SendMessage_open_conversation
        return AlertDialog.Builder(requireContext())
                .setTitle(name)
                .setMessage(message)
                .setPositiveButton(positive) { _, _ ->
                    if (roomKey != null) {
                        // Without a room key the positive button only closes the dialog.
                        // ChatDetailActivity receives the key under "roomKey".
                        startActivity(Intent(activity, ChatDetailActivity::class.java).putExtra("roomKey", roomKey))
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(MODE_KEY, mode)
    }

    companion object {
        const val MODE_AUTHORISATION = 0
        const val MODE_CONFIRM_AUTHORISATION = 1
        const val MODE_CONNECTED = 2
        private const val MODE_KEY = "mode"
    }
}
