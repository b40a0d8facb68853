/*
 * Opens ActionDetailActivity when the attached view is clicked, passing the container's action
 * view model under the "actionExtra" key.
 */
package com.evnerel.dieselist.fragment

import android.app.Activity
import android.content.Intent
import android.view.View

import com.evnerel.dieselist.ActionDetailActivity

import java.io.Serializable

internal class ActionDetailClickListener2(private val activity: Activity, private val businessObject: CalendarFragment.ViewModelContainer?) : View.OnClickListener {

    override fun onClick(view: View) {
        val intent = Intent(activity, ActionDetailActivity::class.java)
        // If the container or its action view model is null, the nullable cast succeeds and a null
        // extra is sent.
        activity.startActivity(intent.putExtra("actionExtra", businessObject?.actionViewModel as Serializable?))
    }
}
