/*
 * Keeps the arguments of a group-photo pick while permissions are pending, so the dispatcher can
 * call pickGroupPhoto with them once access is granted. The fragment is held weakly, so proceed
 * and grant do nothing if it is gone.
 */
package com.evnerel.dieselist.fragment

import com.google.firebase.storage.StorageReference
import permissions.dispatcher.GrantableRequest
import java.lang.ref.WeakReference

internal class PhotoDieseFragmentPickGroupPhotoPermissionRequest(target: PhotoDieseFragment, private val avatarRef: StorageReference, private val roomKey: String) : GrantableRequest {

    private val weakTarget: WeakReference<PhotoDieseFragment> = WeakReference<PhotoDieseFragment>(target)

    override fun proceed() {
        val target = this.weakTarget.get() ?: return
        // Re-asks with the group-photo code, so the answer returns to the branch that calls
        // grant().
        target.requestPermissions(PERMISSION_PICKGROUPPHOTO, REQUEST_PICKGROUPPHOTO)
    }

    override fun cancel() {}

    override fun grant() {
        val target = this.weakTarget.get() ?: return
        target.pickGroupPhoto(avatarRef, roomKey)
    }

}
