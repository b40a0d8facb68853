/*
 * Listens to a chat room's database node and, on every change, loads the room avatar into the
 * detail screen on the UI thread with Glide. When the room has an avatar URL, the stored avatar
 * timestamp becomes the image signature, so a new upload is fetched again rather than served from
 * Glide's cache. Otherwise the group placeholder is shown. The image is requested as a square of
 * the given width.
 */
package com.evnerel.dieselist.fragment

import android.app.Activity
import android.text.TextUtils
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.StringSignature
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.evnerel.dieselist.R

class AvatarValueListener(private val attributes: ChatDetailInformationFragment.GroupNameAttributes,
                          private val activity: Activity?,
                          private val screenWith: Int) : ValueEventListener {

    override fun onDataChange(aDataSnapshotOfRoom: DataSnapshot) {
        // If the activity is null, the whole update is skipped.
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                // A missing child yields null. Null and an empty string both take the placeholder
                // branch below.
                val dieserAvatar = aDataSnapshotOfRoom.child("avatar").value as String?
                val request = Glide.with(activity).load(dieserAvatar ?: "")
                if (!TextUtils.isEmpty(dieserAvatar)) {
                    // Kotlin's toString on a null value gives the text "null", so a missing
                    // timestamp still produces a signature.
                    val timestamp = aDataSnapshotOfRoom.child("avatar_timestamp").value.toString()
                    request.signature(StringSignature(timestamp))
                    attributes.placeHolder.visibility = View.INVISIBLE
                } else {
                    attributes.placeHolder.visibility = View.VISIBLE
                    attributes.placeHolder.setImageResource(R.drawable.ic_placeholder_group)
                }
                // Both callbacks return false, which lets Glide carry on with its default handling
                // of errors and loaded images.
                request.override(screenWith, screenWith).dontAnimate().listener(object : RequestListener<String, GlideDrawable> {
                    override fun onException(e: Exception, model: String?, target: Target<GlideDrawable>, isFirstResource: Boolean): Boolean {
                        return false
                    }

                    override fun onResourceReady(resource: GlideDrawable?, model: String?, target: Target<GlideDrawable>, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
                        return false
                    }
                }).dontAnimate().centerCrop().into(attributes.avatar)
            }
        })
    }

    override fun onCancelled(databaseError: DatabaseError) {}
}
