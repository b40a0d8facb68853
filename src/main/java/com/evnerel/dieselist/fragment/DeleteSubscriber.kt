/*
 * Handles the result of deleting an action: errors are only logged, while an emitted value
 * broadcasts an Action token change and leaves the detail screen.
 */
package com.evnerel.dieselist.fragment

import com.evnerel.dieselist.DieselistApplication
import com.evnerel.dieselist.ws.DieselistServices
import com.smartnsoft.droid4me.app.Smartable
import rx.Subscriber

internal class DeleteSubscriber(val outer: DeleteConfirmListener) : Subscriber<Boolean>() {

  override fun onCompleted() {
  }

  override fun onError(error: Throwable?) {
    if (Smartable.log.isErrorEnabled) {
      Smartable.log.error(error?.message)
    }
  }

  /**
   * This runs for any emitted value, false included, so a false result also broadcasts and
   * navigates back.
   */
  override fun onNext(isDeleted: Boolean?) {
    DieselistApplication.getTokenKeeper().broadcast(DieselistServices.TokenKind.Action)
    outer.outer.outer.outer.activity?.onBackPressed()
  }
}
