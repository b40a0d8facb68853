/*
 * Dialog click handler that deletes the fragment's conversation through FirebaseController and, on
 * a result, returns to the home activity. Errors are only logged.
 */
package com.evnerel.dieselist.fragment

import android.content.DialogInterface
import android.content.Intent
import com.evnerel.dieselist.HomeActivity
import com.evnerel.dieselist.firebase.FirebaseController
import com.smartnsoft.droid4me.support.v4.app.SmartFragment
import rx.Subscriber

internal class DeleteConversationListener(private val fragment: ChatDetailInformationFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The pressed button index is not checked here.
        FirebaseController.deleteConversation(fragment.roomKey).subscribe(object : Subscriber<Boolean>() {
            override fun onCompleted() {}
            override fun onError(exception: Throwable?) {
                if (SmartFragment.log.isErrorEnabled) {
                    SmartFragment.log.error("An error occurred when report a user", exception)
                }
            }

            override fun onNext(status: Boolean?) {
                // Navigation happens on any emitted value, whether true, false or null.
                fragment.startActivity(Intent(fragment.context, HomeActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
            }
        })
    }
}
