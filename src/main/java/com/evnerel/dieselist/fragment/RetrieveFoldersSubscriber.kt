/*
 * Receives the current dieser's folder list and pushes it into the CalendarFragment, first
 * converting the dieser's diese list into folders when no folders exist yet. A non-empty list is
 * applied on handlerFragment in three steps: mark the calendar, rebuild viewModels, and refresh
 * for the selected calendar. The same happens with an empty list when conversion has already
 * happened or the diese list is empty. Otherwise convertDieseToFolder runs and sets
 * fragment.isConverted, and a fresh getCurrentDieserFolders load feeds its result through the same
 * three steps.
 */
package com.evnerel.dieselist.fragment

import android.content.Context
import android.preference.PreferenceManager

import com.evnerel.dieselist.LogInActivity
import com.evnerel.dieselist.firebase.FirebaseController
import com.evnerel.dieselist.viewmodel.FolderViewModel

import java.util.ArrayList

import rx.Subscriber

class RetrieveFoldersSubscriber internal constructor(private val context: Context, private val fragment: CalendarFragment) : Subscriber<ArrayList<FolderViewModel>>() {

    override fun onCompleted() {

    }

    override fun onError(e: Throwable?) {

    }

    override fun onNext(folderViewModels: ArrayList<FolderViewModel>?) {
        // A null emission changes nothing.
        if (folderViewModels != null) {

            if (folderViewModels.isEmpty()) {
                // isConverted is set only after a successful conversion. Until then, each empty
                // result with a non-empty diese list starts another conversion.
                if (!fragment.isConverted) {
                    if (!fragment.dieser.dieselist.isEmpty()) {
                        // Convert the dieser's diese list into folders, then reload the folders
                        val subscription = FirebaseController.convertDieseToFolder(LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(context)), fragment.dieser.dieselist, fragment.extras)
                                .subscribe(object : Subscriber<Boolean>() {
                                    override fun onCompleted() {

                                    }

                                    override fun onError(e: Throwable?) {

                                    }

                                    // The flag is set before the reload, so any later empty result
                                    // skips conversion.
                                    override fun onNext(aBoolean: Boolean?) {
                                        fragment.isConverted = true
                                        FirebaseController.getCurrentDieserFolders(context).subscribe(object : Subscriber<ArrayList<FolderViewModel>>() {
                                            override fun onCompleted() {

                                            }

                                            override fun onError(e: Throwable?) {

                                            }

                                            override fun onNext(newFolders: ArrayList<FolderViewModel>?) {
                                                // Fragment changes are posted to handlerFragment so
                                                // they run on that handler's thread, not on the
                                                // thread that delivered onNext.
                                                fragment.handlerFragment.post {
                                                    // A null reload result leaves the calendar as it
                                                    // was.
                                                    if (newFolders != null) {
                                                        fragment.addActionCalendar(newFolders)
                                                        fragment.viewModels = fragment.computeViewModel(newFolders)
                                                        fragment.notifyDataSetChanged(fragment.calendarView.selectedCalendar)
                                                    }
                                                }
                                            }
                                        })
                                    }
                                })
                        // The conversion subscription is added to fragment.subscriptions; if
                        // subscriptions is null, the safe call skips the add.
                        fragment.subscriptions?.add(subscription)
                    } else {
                        // An empty diese list gives nothing to convert, so the empty folder list
                        // is applied as is.
                        fragment.handlerFragment.post {
                            fragment.addActionCalendar(folderViewModels)
                            fragment.viewModels = fragment.computeViewModel(folderViewModels)
                            fragment.notifyDataSetChanged(fragment.calendarView.selectedCalendar)
                        }
                    }
                } else
                    fragment.handlerFragment.post {
                        fragment.addActionCalendar(folderViewModels)
                        fragment.viewModels = fragment.computeViewModel(folderViewModels)
                        fragment.notifyDataSetChanged(fragment.calendarView.selectedCalendar)
                    }
            } else
                fragment.handlerFragment.post {
                    fragment.addActionCalendar(folderViewModels)
                    fragment.viewModels = fragment.computeViewModel(folderViewModels)
                    fragment.notifyDataSetChanged(fragment.calendarView.selectedCalendar)
                }
        }
    }
}
