/*
 * Extension functions gate two photo actions of PhotoDieseFragment behind storage and camera
 * permissions. Each WithPermissionCheck call runs its action at once when all three permissions
 * are already held, and otherwise asks the system with its own request code.
 * onRequestPermissionsResult matches that code and runs the action only if every result is
 * granted. The group-photo path also keeps its arguments in a file-level pending request, because
 * the result callback carries none, and clears it after any result for that code.
 */
package com.evnerel.dieselist.fragment

import com.google.firebase.storage.StorageReference
import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils

// Group photo request waiting for the permission result
private var PENDING_PICKGROUPPHOTO: GrantableRequest? = null

/**
 * The request code ties a permission result back to the group-photo branch, so it must differ from
 * REQUEST_PICKIMAGE.
 */
internal const val REQUEST_PICKGROUPPHOTO = 2

internal val PERMISSION_PICKGROUPPHOTO = arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA")

private var REQUEST_PICKIMAGE = 3

private val PERMISSION_PICKIMAGE = arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA")

/**
 * Codes other than the two below are ignored; verifyPermissions needs every entry granted, so one
 * denial skips the action.
 */
fun PhotoDieseFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_PICKIMAGE -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                pickImage()
            }
        }
        REQUEST_PICKGROUPPHOTO -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                PENDING_PICKGROUPPHOTO?.grant()
            }
            // Cleared on grant and on denial alike, so a later result cannot replay stale
            // arguments.
            PENDING_PICKGROUPPHOTO = null
        }
    }
}

fun PhotoDieseFragment.pickGroupPhotoWithPermissionCheck(avatarRef: StorageReference, roomKey: String){
        if (PermissionUtils.hasSelfPermissions(activity, *PERMISSION_PICKGROUPPHOTO)) {
            pickGroupPhoto(avatarRef, roomKey)
        } else {
            // Stored before asking, because grant() later needs avatarRef and roomKey, which the
            // result callback does not supply.
            PENDING_PICKGROUPPHOTO = PhotoDieseFragmentPickGroupPhotoPermissionRequest(this, avatarRef, roomKey)
            requestPermissions(PERMISSION_PICKGROUPPHOTO, REQUEST_PICKGROUPPHOTO)
        }
}

fun PhotoDieseFragment.pickImageWithPermissionCheck(){
        if (PermissionUtils.hasSelfPermissions(activity, *PERMISSION_PICKIMAGE)) {
            pickImage()
        } else {
            requestPermissions(PERMISSION_PICKIMAGE, REQUEST_PICKIMAGE)
        }
}
