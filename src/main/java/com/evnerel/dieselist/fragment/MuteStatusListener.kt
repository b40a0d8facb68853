/*
 * Keeps the mute switch in step with the current user's has_muted value and writes changes made
 * with the switch back to that value.
 */
package com.evnerel.dieselist.fragment

import android.app.Activity
import android.widget.Toast
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.evnerel.dieselist.R

class MuteStatusListener(
    private val attributes: ChatDetailInformationFragment.GroupNameAttributes,
    private val currentDieser: DatabaseReference,
    private val activity: Activity?
) : ValueEventListener {

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // Only an existing value moves the switch. When the value is absent, the switch keeps its
        // current state.
        if (dataSnapshot.child("has_muted").value != null) {
            attributes.muteNotification.isChecked = dataSnapshot.child("has_muted").value as Boolean? ?: false
        }
        // The change listener is set again on every data change, so one listener stays attached.
        attributes.muteNotification.setOnCheckedChangeListener { _, isChecked ->
            currentDieser.child("has_muted").setValue(isChecked)
            // A toast is shown only when muting, not when unmuting.
            if (isChecked)
                Toast.makeText(activity, R.string.ChatDetailInformation_mute_conversation, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {}
}
