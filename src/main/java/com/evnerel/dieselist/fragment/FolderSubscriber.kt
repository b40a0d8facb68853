/*
 * Stores each received folder model on the fragment, then fetches the action by folder and action
 * key and hands it to ActionSubscriber on the main thread.
 */
package com.evnerel.dieselist.fragment

import com.evnerel.dieselist.firebase.FirebaseController
import com.evnerel.dieselist.viewmodel.FolderViewModel
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers

class FolderSubscriber(val outer: ActionDetailFragment) : Subscriber<FolderViewModel>() {

  override fun onCompleted() {
  }

  override fun onError(e: Throwable?) {
  }

  override fun onNext(model: FolderViewModel?) {
    outer.folderViewModel = model
    // The action key comes from the fragment's current actionViewModel, so that model must already
    // be set.
    FirebaseController.getActionFromKey(outer.folderViewModel?.key, outer.actionViewModel?.key).observeOn(AndroidSchedulers.mainThread()).subscribe(ActionSubscriber(this))
  }
}
