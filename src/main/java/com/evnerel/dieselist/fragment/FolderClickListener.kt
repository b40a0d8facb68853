/*
 * Opens FolderActivity on click, passing the container's folder view model under the "folderExtra"
 * key.
 */
package com.evnerel.dieselist.fragment

import android.app.Activity
import android.content.Intent
import android.view.View

import com.evnerel.dieselist.FolderActivity

import java.io.Serializable

internal class FolderClickListener(private val activity: Activity, private val businessObject: CalendarFragment.ViewModelContainer?) : View.OnClickListener {

    override fun onClick(view: View) {
        val intent = Intent(activity, FolderActivity::class.java)
        // If the container or its folder view model is null, the nullable cast succeeds and a null
        // extra is sent.
        activity.startActivity(intent.putExtra("folderExtra", businessObject?.folderViewModel as Serializable?))
    }
}
