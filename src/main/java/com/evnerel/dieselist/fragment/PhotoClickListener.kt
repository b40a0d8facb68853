/*
 * Opens the photo screen on click and passes the wrapped snapshot's key as the dieserIdExtra
 * extra.
 */
package com.evnerel.dieselist.fragment

import android.app.Activity
import android.content.Intent
import android.view.View
import com.evnerel.dieselist.PhotoDieseActivity

internal class PhotoClickListener(private val photoUrl: String?, private val activity: Activity?, private val businessObject: ChatDetailInformationFragment.GroupNameBusinessWrapper) : View.OnClickListener {
    override fun onClick(v: View) {
        // Nothing happens without a photo URL or an activity. The URL is only tested, not passed
        // on.
        if (photoUrl != null && activity != null) {
            activity.startActivity(Intent(activity, PhotoDieseActivity::class.java).putExtra("dieserIdExtra", businessObject.dataSnapshot.key))
        }
    }
}
