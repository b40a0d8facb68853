/*
 * Handles the end of a last-known-location task: on success with a location it stores the
 * coordinates on AddActionFragment, hides the clear view, shows the progress bar and passes them
 * to the optional listener; on failure it only logs.
 */
package com.evnerel.dieselist.fragment

import android.location.Location
import android.view.View
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.smartnsoft.droid4me.support.v4.app.SmartFragment

internal class AddActionFragmentLastLocationListener internal constructor(private val lastLocationTask: Task<Location>, private val fragment: AddActionFragment, private val lastKnowLocationListener: AddActionFragment.Companion.OnLastKnowLocationListener?) : OnCompleteListener<Location> {

    override fun onComplete(task: Task<Location>) {
        if (task.isSuccessful) {
            // Reads the task given at construction, not the callback argument; a null location, as
            // when none is known yet, changes nothing.
            lastLocationTask.result?.let {
                fragment.lastKnownLocation = LatLng(it.latitude, it.longitude)
                fragment.clear?.visibility = View.GONE
                fragment.progressBar?.visibility = View.VISIBLE
                lastKnowLocationListener?.onLatLngFound(fragment.lastKnownLocation)
            }
        } else {
            if (SmartFragment.log.isErrorEnabled)
                SmartFragment.log.error("Error getting autocomplete prediction API call: ${task.exception?.message}")
        }
    }
}
