package com.evnerel.dieselist

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.smartnsoft.droid4me.app.ActivityController
import com.smartnsoft.droid4me.app.Smartable

/**
 * Check whether an update of the app is available on PlayStore
 *
 * An update may be mandatory, in that case the mobile user can't use the app until he/she has updated
 * the app to the last version. Otherwise, the user can skip the update of the app and still can use the current version of the app.
 *
 * The availability of an update and the last version of the app are set in the firebase database
 */
class UpdateAvailableListener internal constructor(private val activity: HomeActivity) : ValueEventListener {

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // A missing flag means no update. A stored value that is not a Boolean throws on the cast.
        if (dataSnapshot.child("update_available").value != null && dataSnapshot.child("update_available").value as Boolean) {

            // Once the user has skipped the update, the dialog is not shown again for this
            // activity.
            if (activity.versionAlreadyChecked) {
                return
            }

            // Firebase returns whole numbers as Long. The !! below throws when "last_version_code"
            // is missing.
            val lastVersionCode = dataSnapshot.child("last_version_code").value as Long?

            val currentVersionCodeToCheck = activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode.toLong()

            // The dialog appears only when the stored version is strictly greater than the
            // installed one. With an equal or lower value nothing is shown.
            if (lastVersionCode!! > currentVersionCodeToCheck) {

                // Not cancelable, so back or a touch outside cannot close it. Only the buttons do.
                val builder = AlertDialog.Builder(activity)
                //configuring dialog
                builder.setCancelable(false)
                builder.setMessage(R.string.Version_mandatory_update_message)
                builder.setPositiveButton(R.string.Version_update_button
                ) { dialog, which ->
                    try {
                        // The store URL is read when the button is clicked, from the same
                        // snapshot.
                        activity.startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse(dataSnapshot.child("google_play_store_url").value as String?)))
                    } catch (e: ActivityNotFoundException) {
                        if (Smartable.log.isErrorEnabled) {
                            Smartable.log.error("An error occurs when trying to open the PlayStore", e)
                        }
                    }

                    dialog.dismiss()
                    // The activity finishes even when the store could not be opened.
                    activity.finish()
                }
                // If it's a major update we don't propose an option to skip the update
                val majorUpdate = dataSnapshot.child("major_update").value as Boolean?
                if (majorUpdate == false) {
                    // The skip button appears only when "major_update" is exactly false. A missing
                    // value counts as a major update.
                    builder.setNeutralButton(R.string.Version_update_skip
                    ) { dialog, which ->
                        activity.versionAlreadyChecked = true
                        dialog.dismiss()
                    }
                }

                // Avoids attaching the dialog to an activity whose window is going away.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    builder.show()
                }
            }
        }
    }

    override fun onCancelled(e: DatabaseError) {
        if (Smartable.log.isErrorEnabled) {
            Smartable.log.error("An error occurred with firebase", e.toException())
        }
        ActivityController.getInstance().exceptionHandler.reportIssueIfNecessary(true, e.toException())
    }
}
