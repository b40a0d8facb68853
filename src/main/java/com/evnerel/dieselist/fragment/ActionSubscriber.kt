/*
 * Stores each action model it receives on the fragment behind its folder subscriber, then asks
 * that fragment to redraw.
 */
package com.evnerel.dieselist.fragment

import com.evnerel.dieselist.viewmodel.ActionViewModel
import rx.Subscriber

class ActionSubscriber(val outer: FolderSubscriber) : Subscriber<ActionViewModel>() {

  override fun onCompleted() {
  }

  override fun onError(e: Throwable?) {
  }

  override fun onNext(model: ActionViewModel?) {
    outer.outer.actionViewModel = model
    outer.outer.notifyView()
  }
}
