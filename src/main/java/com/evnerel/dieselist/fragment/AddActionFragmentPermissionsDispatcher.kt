/*
 * Runs the runtime-permission checks for AddActionFragment's two location features, enabling the
 * map's my-location layer and fetching the last location. Each check function runs the feature at
 * once when the location permissions are held; otherwise it parks a GrantableRequest in a
 * file-level pending slot, then shows the rationale or asks the system directly.
 * onRequestPermissionsResult, to which the fragment must forward results, grants the pending
 * request or shows a denial message, then clears the slot.
 */
package com.evnerel.dieselist.fragment

import android.Manifest
import com.google.android.gms.maps.GoogleMap
import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils

/**
 * Codes 0 and 1 tell the two flows apart in onRequestPermissionsResult, so they must stay
 * distinct.
 */
internal val REQUEST_GETLASTLOCATION = 0

internal val PERMISSION_GETLASTLOCATION = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

/**
 * One slot per feature; a second check before the result arrives replaces the first request.
 */
private var PENDING_GETLASTLOCATION: GrantableRequest? = null

internal var REQUEST_SETMYLOCATIONENABLED: Int = 1

internal val PERMISSION_SETMYLOCATIONENABLED = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

private var PENDING_SETMYLOCATIONENABLED: GrantableRequest? = null

fun AddActionFragment.setMyLocationEnabledWithPermissionCheck(googleMap: GoogleMap) {
    if (PermissionUtils.hasSelfPermissions(activity, *PERMISSION_SETMYLOCATIONENABLED)) {
        setMyLocationEnabled(googleMap)
    } else {
        PENDING_SETMYLOCATIONENABLED = AddActionFragmentSetMyLocationEnabledPermissionRequest(this, googleMap)
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SETMYLOCATIONENABLED)) {
            PENDING_SETMYLOCATIONENABLED?.let {
                showRationaleForLocation(it)
            }
        } else {
            requestPermissions(PERMISSION_SETMYLOCATIONENABLED, REQUEST_SETMYLOCATIONENABLED)
        }
    }
}

fun AddActionFragment.getLastLocationWithPermissionCheck(lastKnowLocationListener: AddActionFragment.Companion.OnLastKnowLocationListener) {
    if (PermissionUtils.hasSelfPermissions(activity, *PERMISSION_GETLASTLOCATION)) {
        getLastLocation(lastKnowLocationListener)
    } else {
        PENDING_GETLASTLOCATION = AddActionFragmentGetLastLocationPermissionRequest(this, lastKnowLocationListener)
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_GETLASTLOCATION)) {
            PENDING_GETLASTLOCATION?.let { showRationaleForLocation(it) }
        } else {
            requestPermissions(PERMISSION_GETLASTLOCATION, REQUEST_GETLASTLOCATION)
        }
    }
}

fun AddActionFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_SETMYLOCATIONENABLED -> {
            // Every returned entry must be granted; a single denial leads to the messages below.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                PENDING_SETMYLOCATIONENABLED?.grant()
            } else {
                // After a denial, having no rationale to show means the user chose never to be
                // asked again, so that message replaces the plain denial.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SETMYLOCATIONENABLED)) {
                    showNeverAskForLocation()
                } else {
                    showDeniedForLocation()
                }
            }
            // Cleared in both outcomes so a later result cannot grant a stale request.
            PENDING_SETMYLOCATIONENABLED = null
        }
        REQUEST_GETLASTLOCATION -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                PENDING_GETLASTLOCATION?.grant()
            } else {
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_GETLASTLOCATION)) {
                    showNeverAskForLocation()
                } else {
                    showDeniedForLocation()
                }
            }
            PENDING_GETLASTLOCATION = null
        }
        else -> {

        }
    }
}
