/*
 * Handles an image picked as the room avatar. It shows the bitmap at once, hides the placeholder,
 * and then uploads the picker's output bytes to storage. UploadUrlContinuation turns the upload
 * into a download-URL task, and the two listeners receive the outcome, reading the activity and
 * wrapper exposed here.
 */
package com.evnerel.dieselist.fragment

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import com.google.firebase.storage.StorageReference
import com.evnerel.dieselist.AndroidAttributes

internal class PickImageListener(
        private val attributes: ChatDetailInformationFragment.GroupNameAttributes,
        val businessObject: ChatDetailInformationFragment.GroupNameBusinessWrapper,
        private val avatarRef: StorageReference,
        val activity: Activity?
) : AndroidAttributes.ImagePicker.OnBitmapSelectedListener {

    override fun onSelectedBitmap(bitmap: Bitmap?, uri: Uri?, currentPosition: Int, totalCount: Int) {
        attributes.avatar.setImageBitmap(bitmap)
        attributes.placeHolder.visibility = View.INVISIBLE
        // The uploaded bytes come from the picker in the wrapper, not from the bitmap argument.
        // Position and count are unused.
        val data = businessObject.imagePicker.convertSelectedBitmapToOutputStream(false).toByteArray()
        val uploadTask = avatarRef.putBytes(data)
        // continueWith yields a task holding the URL task, and the success listener receives that
        // inner task. If the upload fails, reading it.result throws, so the failure reaches
        // PickImageFailureListener.
        uploadTask.continueWith(UploadUrlContinuation)
                .continueWithTask { it.result!!.continueWith { urlTask -> urlTask } }
                .addOnFailureListener(PickImageFailureListener(this))
                .addOnSuccessListener(PickImageSuccessListener(this))
    }
}
