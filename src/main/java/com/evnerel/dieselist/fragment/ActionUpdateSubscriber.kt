/*
 * Handles the result of an action update by broadcasting the Action token kind through the
 * application's token keeper, then sending a back press to the fragment's activity.
 */
package com.evnerel.dieselist.fragment

import com.evnerel.dieselist.DieselistApplication
import com.evnerel.dieselist.ws.DieselistServices
import com.smartnsoft.droid4me.content.TokenKeeper
import java.io.Serializable
import rx.Subscriber

internal class ActionUpdateSubscriber(private val listener: DieseClickListener) : Subscriber<Boolean?>() {
    override fun onCompleted() {
    }

    override fun onError(e: Throwable?) {
    }

    /**
     * Runs for any emitted value, false or null included, because isUpdated is never read; a
     * detached fragment skips only the back press.
     */
    override fun onNext(isUpdated: Boolean?) {
        (DieselistApplication.getTokenKeeper() as TokenKeeper<Serializable>).broadcast(DieselistServices.TokenKind.Action)
        listener.fragment.activity?.onBackPressed()
    }
}
