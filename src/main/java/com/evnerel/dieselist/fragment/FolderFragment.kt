/*
 * Shows one folder: a header with its sex icon, emoji, first name and nickname (or a date), and
 * below it a list of the folder's actions, each with a computed number. onFulfillDisplayObjects
 * reads the folder from the hosting activity's intent and subscribes to the current user's
 * folders. Each emission swaps in the folder with the same key, then refreshes the header through
 * notifyView and the rows through computeViewModel. Broadcasts for the Action or Folder token
 * kinds run that same retrieval again. The toolbar's options button opens a bottom sheet that
 * either edits the folder in AddFolderActivity or deletes it after a confirmation dialog.
 */
package com.evnerel.dieselist.fragment

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evnerel.dieselist.AddFolderActivity
import com.evnerel.dieselist.DieselistApplication
import com.evnerel.dieselist.R
import com.evnerel.dieselist.firebase.FirebaseController
import com.evnerel.dieselist.messaging.message.messageItem.action.ActionViewHolder
import com.evnerel.dieselist.viewmodel.ActionViewModel
import com.evnerel.dieselist.viewmodel.FolderViewModel
import com.evnerel.dieselist.ws.DieselistServices
import com.smartnsoft.droid4me.app.AppPublics
import com.smartnsoft.droid4me.app.Smartable
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations
import com.smartnsoft.recyclerview.SmartRecyclerAdapter
import com.smartnsoft.recyclerview.SmartRecyclerViewWrapper

import java.text.SimpleDateFormat
import java.util.Date

import me.grantland.widget.AutofitTextView

import rx.Subscriber
import rx.Subscription

@ActivityAnnotations.FragmentAnnotation(
        layoutIdentifier = R.layout.folder_fragment, homeAsBack = true, fragmentTitleIdentifier = R.string.applicationName
)
class FolderFragment : DieselistFragment(), View.OnClickListener, AppPublics.BroadcastListenerProvider {

    companion object {
        /**
         * Extra key used both to read the folder from the activity intent and to pass it to
         * AddFolderActivity for editing.
         */
        const val FOLDER_EXTRA = "folderExtra"
    }

    /**
     * Toolbar background in the pink button colour, created with alpha 0 so the toolbar starts
     * fully transparent.
     */
    private lateinit var drawable: ColorDrawable
    /**
     * Day.month.year pattern, with two-digit day and month, shown in place of an empty nickname.
     */
    private val folderDateFormat = SimpleDateFormat("dd.MM.yyyy")
    private lateinit var smartRecyclerAdapter: SmartRecyclerAdapter
    /**
     * Rows currently handed to the adapter; its size before a rebuild gives the range announced as
     * removed.
     */
    private val wrappers = mutableListOf<SmartRecyclerViewWrapper<*>>()
    /**
     * Latest emission of all the user's folders, or null before the first one; getNumberFromAction
     * numbers Diese actions across this whole list.
     */
    private var folders: ArrayList<FolderViewModel>? = null

    /**
     * Starts as the intent's folder, then is replaced by the matching entry of each emission; only
     * its key is used for the matching.
     */
    var folderViewModel: FolderViewModel? = null

    override fun getBroadcastListener(): AppPublics.BroadcastListener {
        return object : AppPublics.BroadcastListener {
            override fun getIntentFilter(): IntentFilter {
                val intentFilter = IntentFilter()
                // Listens for both token kinds, so a change to any action or folder reloads this
                // screen.
                DieselistApplication.getTokenKeeper().appendTo(intentFilter, DieselistServices.TokenKind.Action, DieselistServices.TokenKind.Folder)
                return intentFilter
            }

            override fun onReceive(intent: Intent) {
                if (DieselistApplication.getTokenKeeper().belongsTo(intent, DieselistServices.TokenKind.Action, DieselistServices.TokenKind.Folder)) {
                    // Each broadcast starts a new retrieval; when subscriptions is null the
                    // retrieval still runs but is not tracked.
                    subscriptions?.add(retrieveViewModelAndCompute())
                }
            }
        }
    }

    override fun onRetrieveDisplayObjects(view: View) {
        context?.apply {
            toolbar = view.findViewById<View>(fr.evnerel.dieselist.R.id.toolbar) as Toolbar
            drawable = ColorDrawable(ContextCompat.getColor(this, R.color.button_pink_first_layer))
            drawable.alpha = 0
            toolbar?.apply {
                background = drawable
            }
            val icon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
            // Tints the back arrow white; SRC_ATOP keeps the icon's shape and replaces its colour.
            icon?.setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP)
            toolbar?.navigationIcon = icon
            toolbar?.setNavigationOnClickListener { activity?.onBackPressed() }
            toolbar?.inflateMenu(R.menu.diese_menu)
            val optionsMenu = toolbar?.findViewById<View>(R.id.options)
            optionsMenu?.setOnClickListener {
                // In this Folder sheet, button one edits and button two deletes; the delete and
                // third buttons do nothing here.
                val bottomSheetDialogFragment = DieseListBottomDialogFragment().compute(DialogType.Folder, object : DialogActionProvider {
                    override fun onButtonDeleteClick() {}

                    override fun onButtonOneClick() {
                        // Sends the most recently matched folder, so the editor gets the data from
                        // the last emission rather than the original intent.
                        startActivity(Intent(this@apply, AddFolderActivity::class.java).putExtra(FOLDER_EXTRA, folderViewModel))
                    }

                    override fun onButtonTwoClick() {
                        val builder = AlertDialog.Builder(this@apply)
                        builder.setMessage(R.string.Folder_delete_folder)
                        // Only OK deletes, by the folder's key; cancel just closes the dialog.
                        builder.setPositiveButton(android.R.string.ok) { dialog, whichButton ->
                            FirebaseController.deleteFolder(folderViewModel?.key).subscribe(object : Subscriber<Boolean>() {
                                override fun onCompleted() {

                                }

                                override fun onNext(aBoolean: Boolean?) {
                                    // Broadcasting the Folder token lets listening screens reload
                                    // before this one closes.
                                    DieselistApplication.getTokenKeeper().broadcast(DieselistServices.TokenKind.Folder)
                                    activity?.onBackPressed()
                                }

                                override fun onError(e: Throwable?) {
                                    if (Smartable.log.isErrorEnabled) {
                                        Smartable.log.error(e?.message)
                                    }
                                }

                            })

                        }
                        builder.setNegativeButton(android.R.string.cancel) { dialog, whichButton -> dialog.dismiss() }
                        builder.show()
                    }

                    override fun onButtonThreeClick() {
                    }

                })
                bottomSheetDialogFragment.show(activity?.supportFragmentManager, "addConfirmationAAc")
            }
        }
    }

    override fun onFulfillDisplayObjects() {
        view!!.findViewById<RecyclerView>(R.id.actionFolderRecyclerView).setHasFixedSize(false)
        view!!.findViewById<RecyclerView>(R.id.actionFolderRecyclerView).layoutManager = LinearLayoutManager(context)
        view!!.findViewById<RecyclerView>(R.id.actionFolderRecyclerView).itemAnimator = DefaultItemAnimator()
        // The adapter is created once per display setup; computeViewModel later swaps its wrappers
        // without recreating it.
        smartRecyclerAdapter = SmartRecyclerAdapter(activity as Activity?, inflater)
        view!!.findViewById<RecyclerView>(R.id.actionFolderRecyclerView).adapter = smartRecyclerAdapter

        val intent = activity?.intent
        // With no folder extra this stays null, so an emitted folder with a non-null key never
        // matches and nothing is shown.
        folderViewModel = intent?.getSerializableExtra(FOLDER_EXTRA) as FolderViewModel?
        subscriptions?.add(retrieveViewModelAndCompute())
    }

    /**
     * Returns null when the fragment has no context, in which case nothing is subscribed.
     */
    private fun retrieveViewModelAndCompute(): Subscription? {
        return context?.let {
            FirebaseController.getCurrentDieserFolders(it).subscribe(object : Subscriber<ArrayList<FolderViewModel>>() {
                override fun onCompleted() {

                }

                override fun onNext(mFolders: ArrayList<FolderViewModel>?) {
                    folders = mFolders
                    // The first match wins. An emission without the current folder's key is
                    // ignored.
                    folderViewModel = folders?.filter { folderViewModel -> folderViewModel.key == this@FolderFragment.folderViewModel?.key }?.firstOrNull() ?: return
                    // Header first, then rows; both read the folderViewModel just assigned.
                    notifyView()
                    computeViewModel(folderViewModel)
                }

                override fun onError(e: Throwable?) {
                    if (Smartable.log.isErrorEnabled) {
                        Smartable.log.error(e?.message)
                    }
                }
            })
        }
    }

    private fun notifyView() {
        // Values other than these two leave the image as it was.
        when (folderViewModel?.sex) {
            "MALE" -> view!!.findViewById<ImageView>(R.id.sex).setImageResource(R.drawable.ic_men)
            "FEMALE" -> view!!.findViewById<ImageView>(R.id.sex).setImageResource(R.drawable.ic_women)
        }
        view!!.findViewById<TextView>(R.id.emojiAvatar).text = DieselistApplication.getEmojiCompat(folderViewModel?.emoji.toString())
        view!!.findViewById<TextView>(R.id.firstname).text = folderViewModel?.firstname
        view!!.findViewById<TextView>(R.id.firstname).visibility = View.VISIBLE
        view!!.findViewById<AutofitTextView>(R.id.nicknameFolder).visibility = View.VISIBLE
        view!!.findViewById<AutofitTextView>(R.id.nicknameFolder).setTypeface(DieselistApplication.getTypefaceManager().getTypeface(context, DieselistApplication.Typefaces.RobotoBoldItalic))
        // A null nickname leaves the previous text; an empty one shows the folder's timestamp as a
        // date, and that timestamp must be non-null here.
        folderViewModel?.nickname?.apply {
            if (this.isEmpty()) {
                val date = Date()
                date.time = folderViewModel?.timestamp!!
                view!!.findViewById<AutofitTextView>(R.id.nicknameFolder).text = folderDateFormat.format(date)
            } else {
                view!!.findViewById<AutofitTextView>(R.id.nicknameFolder).text = folderViewModel?.nickname
            }
        }
        folderViewModel?.firstname?.apply {
            if (this.isEmpty()) {
                view!!.findViewById<TextView>(R.id.firstname).visibility = View.GONE
            } else {
                view!!.findViewById<TextView>(R.id.firstname).text = this
            }
        }
    }

    /**
     * Rebuilds every row from scratch rather than diffing; a null folder leaves the list
     * untouched.
     */
    private fun computeViewModel(folder: FolderViewModel?) {
        if (folder == null) {
            return
        }
        val actions = folder.actions
        val newViewModels = mutableListOf<CalendarFragment.ViewModelContainer>()
        // Sorts in place, newest first, so the folder's own action list is reordered too.
        if (actions.size > 1) {
            actions.sortByDescending { it.timestamp }
        }
        val confirms = actions.filter { it.action == ActionViewHolder.ActionType.Confirm.value }
        // Confirm actions count down from the newest: with 3 confirms the counter starts at 4, and
        // the newest gets 3, then 2, then the oldest 1. Other action types in between do not
        // change the counter.
        var number = confirms.size + 1
        for (action in actions) {
            if (action.action == ActionViewHolder.ActionType.Confirm.value) {
                --number
                action.number = number
            } else if (action.action == ActionViewHolder.ActionType.Diese.value) {
                // Diese numbers are ranked across all folders, not just this one; other action
                // types keep whatever number they already had.
                action.number = getNumberFromAction(action, action.action)
            }
            newViewModels.add(CalendarFragment.ViewModelContainer(action, null, CalendarFragment.DisplayType.Folder))
        }
        // Taken before clearing, because after clearing the old row count is lost.
        val oldViewModelsCount = wrappers.size
        wrappers.clear()
        for (viewModelContainer: CalendarFragment.ViewModelContainer in newViewModels) {
            wrappers.add(CalendarFragment.ActionWrapper(viewModelContainer))
        }
        smartRecyclerAdapter.setWrappers(wrappers)
        // Announces removal of the previous rows, then insertion of the new range. With an empty
        // new list, only the removal is sent.
        smartRecyclerAdapter.notifyItemRangeRemoved(0, oldViewModelsCount)
        if (this@FolderFragment.wrappers.size > 0) {
            smartRecyclerAdapter.notifyItemRangeInserted(0, this@FolderFragment.wrappers.size)
        }
    }

    /**
     * Gathers every action of the given type from all folders, sorts them newest first, and counts
     * down until the key matches. With 5 such actions, the newest gets 5 and the oldest 1. Returns
     * 0 when folders is null or no action has that key.
     */
    private fun getNumberFromAction(action: ActionViewModel?, type: String?): Int {
        folders?.apply {
            val actions = arrayListOf<ActionViewModel>()
            for (f: FolderViewModel in this) {
                val newActions = f.actions.filter { a -> a.action == type }
                for (a: ActionViewModel in newActions) {
                    actions.add(a)
                }
            }
            if (actions.size > 1) {
                actions.sortByDescending { it.timestamp }
            }
            var number = actions.size + 1
            for (a: ActionViewModel in actions) {
                --number
                if (action?.key == a.key) {
                    return number
                }
            }
        }
        return 0
    }

    /**
     * Kept to satisfy View.OnClickListener; clicks do nothing.
     */
    override fun onClick(v: View?) {

    }
}
