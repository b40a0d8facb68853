/*
 * Shows the current user's folders so one can be picked for an action. onFulfillDisplayObjects
 * reads the ActionType from the hosting activity's intent, sets up the RecyclerView and subscribes
 * to the folder stream from FirebaseController. Each emission replaces the stored folder list and
 * calls computeViewModel, which builds one PickFolder row per folder, newest first, adds a
 * NewFolder row on top for most action types, and swaps the adapter's wrappers. The subscription
 * lives in the base class's set, so onPause stops further updates.
 */
package com.evnerel.dieselist.fragment

import android.app.Activity
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnerel.dieselist.R
import com.evnerel.dieselist.firebase.FirebaseController
import com.evnerel.dieselist.fragment.CalendarFragment.ActionWrapper
import com.evnerel.dieselist.fragment.CalendarFragment.DisplayType
import com.evnerel.dieselist.fragment.CalendarFragment.ViewModelContainer
import com.evnerel.dieselist.messaging.message.messageItem.action.ActionViewHolder.ActionType
import com.evnerel.dieselist.viewmodel.ActionViewModel
import com.evnerel.dieselist.viewmodel.FolderViewModel
import com.smartnsoft.droid4me.app.Smartable
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations
import com.smartnsoft.recyclerview.SmartRecyclerAdapter
import com.smartnsoft.recyclerview.SmartRecyclerViewWrapper
import rx.Subscriber

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.folder_picker_fragment, fragmentTitleIdentifier = R.string.FolderPicker_pick_folder, homeAsBack = true)
class FolderPickerFragment : DieselistFragment() {
    private var actionType: ActionType? = null
    private lateinit var progressBar: ProgressBar
    private lateinit var smartRecyclerAdapter: SmartRecyclerAdapter
    /**
     * Reused across rebuilds: cleared and refilled each time computeViewModel runs.
     */
    private val wrappers: MutableList<SmartRecyclerViewWrapper<*>> = ArrayList()
    /**
     * Null until the first emission; computeViewModel does nothing while it is null.
     */
    private var folders: ArrayList<FolderViewModel>? = null

    companion object {
        const val ACTION_TYPE_EXTRA = "actionTypeExtra"
    }

    override fun onRetrieveDisplayObjects(view: View) {
        progressBar = view.findViewById(R.id.progress_bar)
    }

    override fun onFulfillDisplayObjects() {
        // The starting intent must carry ACTION_TYPE_EXTRA holding an ActionType; the cast to a
        // non-null type fails otherwise.
        actionType = activity?.intent?.getSerializableExtra(ACTION_TYPE_EXTRA) as ActionType
        requireView().findViewById<RecyclerView>(R.id.folderPickerRecyclerView).setHasFixedSize(false)
        requireView().findViewById<RecyclerView>(R.id.folderPickerRecyclerView).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.folderPickerRecyclerView).itemAnimator = DefaultItemAnimator()
        smartRecyclerAdapter = SmartRecyclerAdapter(activity as Activity?, inflater)
        requireView().findViewById<RecyclerView>(R.id.folderPickerRecyclerView).adapter = smartRecyclerAdapter
        if (context != null) {
            progressBar.visibility = View.VISIBLE
            // Registered in the shared set that onPause clears, which ends the updates.
            subscriptions?.add(FirebaseController.getCurrentDieserFolders(context!!).subscribe(object : Subscriber<ArrayList<FolderViewModel>>() {
                override fun onCompleted() {
                }

                override fun onError(e: Throwable?) {
                    // Errors are only logged; the progress bar and list stay as they were.
                    if (Smartable.log.isErrorEnabled) {
                        Smartable.log.error(e?.message)
                    }
                }

                // May fire many times; each emission rebuilds the whole list from the new folders.
                override fun onNext(folderViewModels: ArrayList<FolderViewModel>?) {
                    folders = folderViewModels
                    computeViewModel()
                    progressBar.visibility = View.GONE
                }
            }))
        }
    }

    private fun computeViewModel() {
        if (folders != null) {
            val viewModelContainer = arrayListOf<ViewModelContainer>()
            for (folderViewModel in folders!!) {
                val actionViewModel = ActionViewModel()
                val value = actionType?.value
                // With no action type, no folder rows are built at all.
                if (value != null) {
                    actionViewModel.action = value
                    viewModelContainer.add(ViewModelContainer(actionViewModel, folderViewModel, DisplayType.PickFolder))
                }
            }
            // Newest timestamp first; a null timestamp sorts below every non-null one, so 9, 5,
            // null stay in that order.
            viewModelContainer.sortByDescending { folderViewModel ->
                folderViewModel.folderViewModel?.timestamp
            }
            // A null actionType also passes this test, so the NewFolder row is added with a
            // default action.
            if (actionType != ActionType.Confirm && actionType != ActionType.FolderArchived) {
                val actionViewModel = ActionViewModel()
                val value = actionType?.value
                if (value != null) {
                    actionViewModel.action = value
                }
                viewModelContainer.add(0, ViewModelContainer(actionViewModel, null, DisplayType.NewFolder))
            }
            wrappers.clear()
            for (container in viewModelContainer) {
                wrappers.add(ActionWrapper(container))
            }
            smartRecyclerAdapter.setWrappers(wrappers)
            // With zero folders, the empty view appears only when the NewFolder row was skipped as
            // well, for example for Confirm.
            if (wrappers.size > 0) {
                smartRecyclerAdapter.notifyItemRangeChanged(0, wrappers.size)
                requireView().findViewById<RelativeLayout>(R.id.empty_view).visibility = View.GONE
            } else {
                requireView().findViewById<RelativeLayout>(R.id.empty_view).visibility = View.VISIBLE
            }
        }
    }

}
