/*
 * Holds a deferred request to enable the map's my-location layer: proceed asks for both location
 * permissions, cancel shows the denial message, grant enables the layer on the stored GoogleMap.
 */
package com.evnerel.dieselist.fragment

import com.google.android.gms.maps.GoogleMap
import java.lang.ref.WeakReference
import permissions.dispatcher.GrantableRequest

internal class AddActionFragmentSetMyLocationEnabledPermissionRequest(target: AddActionFragment, private val googleMap: GoogleMap) : GrantableRequest {

    /**
     * Weak; each method does nothing once the fragment has been collected.
     */
    private val weakTarget: WeakReference<AddActionFragment>

    init {
        this.weakTarget = WeakReference(target)
    }

    override fun proceed() {
        val target = weakTarget.get() ?: return
        target.requestPermissions(PERMISSION_SETMYLOCATIONENABLED, REQUEST_SETMYLOCATIONENABLED)
    }

    override fun cancel() {
        val target = weakTarget.get() ?: return
        target.showDeniedForLocation()
    }

    override fun grant() {
        val target = weakTarget.get() ?: return
        target.setMyLocationEnabled(googleMap)
    }
}
