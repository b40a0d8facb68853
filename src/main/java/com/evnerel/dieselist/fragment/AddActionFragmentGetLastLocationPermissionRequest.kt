/*
 * Holds a pending last-location fetch during the permission flow: proceed asks for both location
 * permissions, cancel shows the denial message, and grant fetches the last location for the stored
 * listener.
 */
package com.evnerel.dieselist.fragment

import java.lang.ref.WeakReference
import permissions.dispatcher.GrantableRequest

internal class AddActionFragmentGetLastLocationPermissionRequest(target: AddActionFragment, private val lastKnowLocationListener: AddActionFragment.Companion.OnLastKnowLocationListener) : GrantableRequest {

    /**
     * Weak, so a pending request does not keep the fragment alive; each method quietly returns
     * once it is gone.
     */
    private val weakTarget: WeakReference<AddActionFragment>

    init {
        this.weakTarget = WeakReference(target)
    }

    override fun proceed() {
        val target = weakTarget.get() ?: return
        target.requestPermissions(PERMISSION_GETLASTLOCATION, REQUEST_GETLASTLOCATION)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.showDeniedForLocation()
    }

    override fun grant() {
        val target = weakTarget.get() ?: return
        target.getLastLocation(lastKnowLocationListener)
    }
}
