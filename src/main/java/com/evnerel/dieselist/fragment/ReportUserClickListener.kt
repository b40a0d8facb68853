/*
 * When the dialog button is clicked, it asks FirebaseController to report otherDieserId in the
 * fragment's room, and on a result marks the fragment blocked and goes back to HomeActivity;
 * errors are only logged.
 */
package com.evnerel.dieselist.fragment

import android.content.DialogInterface
import android.content.Intent
import com.evnerel.dieselist.HomeActivity
import com.evnerel.dieselist.firebase.FirebaseController
import com.smartnsoft.droid4me.support.v4.app.SmartFragment
import rx.Subscriber

/**
 * Reports the room's other user on behalf of the current user.
 */
internal class ReportUserClickListener(private val fragment: ChatDetailInformationFragment) : DialogInterface.OnClickListener {

    /**
     * The pressed button index i is not checked, so any click starts the report.
     */
    override fun onClick(di: DialogInterface, i: Int) {
        FirebaseController.reportUser(fragment.roomKey, fragment.dieserId, fragment.otherDieserId)
            .subscribe(object : Subscriber<Boolean>() {
                override fun onCompleted() {

                }

                override fun onError(exception: Throwable?) {
                    if (SmartFragment.log.isErrorEnabled) {
                        SmartFragment.log.error("An error occurred when report a user", exception)
                    }
                }

                // isBlocked becomes true for any emitted value, even false or null, before
                // HomeActivity is started with CLEAR_TOP and REORDER_TO_FRONT.
                override fun onNext(status: Boolean?) {
                    fragment.isBlocked = true
                    fragment.startActivity(Intent(fragment.context, HomeActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
                }

            })
    }
}
