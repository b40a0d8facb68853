/*
 * After the upload chain, writes the download URL and the current time in milliseconds to the
 * room's avatar and avatar_timestamp fields, which AvatarValueListener reads to reload the image.
 */
package com.evnerel.dieselist.fragment

import android.net.Uri
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.database.FirebaseDatabase
import java.util.Date

internal class PickImageSuccessListener(private val listener: PickImageListener) : OnSuccessListener<Task<Uri>?> {
    override fun onSuccess(taskSnapshot: Task<Uri>?) {
        // The inner URL task may be null, still running or failed. In those cases nothing is
        // written.
        if (taskSnapshot != null && taskSnapshot.isSuccessful) {
            val downloadUrl = taskSnapshot.result
            // A missing snapshot key falls back to an empty child name.
            FirebaseDatabase.getInstance().reference.root.child("chat").child("rooms").child(listener.businessObject.dataSnapshot.key ?: "").child("avatar").setValue(downloadUrl?.toString())
            FirebaseDatabase.getInstance().reference.root.child("chat").child("rooms").child(listener.businessObject.dataSnapshot.key ?: "").child("avatar_timestamp").setValue(Date().time)
        }
    }
}
