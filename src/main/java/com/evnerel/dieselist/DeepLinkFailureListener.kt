package com.evnerel.dieselist

import com.google.android.gms.tasks.OnFailureListener
import com.smartnsoft.droid4me.app.Smartable

/**
 * When Firebase can't get the deep link we log the error
 */
internal object DeepLinkFailureListener : OnFailureListener {
    /**
     * Only logs, unlike database errors, which are also reported to the exception handler.
     */
    override fun onFailure(e: Exception) {
        if (Smartable.log.isErrorEnabled) {
            Smartable.log.error("An error occurred while try to retrieve to deep link from Firebase", e)
        }
    }
}
