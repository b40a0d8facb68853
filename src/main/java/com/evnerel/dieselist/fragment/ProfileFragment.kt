/*
 * Shows a dieser's profile: the nickname and avatar at the top, a horizontal picker of action
 * types, and a list of folders or actions filtered by the picked type. The droid4me life cycle
 * drives it in three steps: onRetrieveDisplayObjects binds the views and reads the intent extras,
 * onRetrieveBusinessObjects loads the dieser, and onFulfillDisplayObjects wires the adapters and
 * listeners and starts the folder subscription. Each folder emission, or each new picker
 * selection, goes through notifyDataChanged, which rebuilds the list from the cached folders and
 * the ActionType tag of the selected picker view. When another dieser's id is set, the picker,
 * list and empty view stay hidden and only the header is filled.
 */
package com.evnerel.dieselist.fragment

import android.animation.LayoutTransition
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.signature.StringSignature
import com.evnerel.dieselist.ActionActivity
import com.evnerel.dieselist.BadgesActivity
import com.evnerel.dieselist.DieseMapActivity
import com.evnerel.dieselist.DieselistActivity
import com.evnerel.dieselist.DieselistApplication
import com.evnerel.dieselist.GradeActivity
import com.evnerel.dieselist.LogInActivity
import com.evnerel.dieselist.PhotoDieseActivity
import com.evnerel.dieselist.R
import com.evnerel.dieselist.RewardActivity
import com.evnerel.dieselist.adapter.SmartPositionRecyclerAdapter
import com.evnerel.dieselist.adapter.SmartPositionRecyclerAttributes
import com.evnerel.dieselist.firebase.FirebaseController
import com.evnerel.dieselist.messaging.message.messageItem.action.ActionViewHolder
import com.evnerel.dieselist.viewmodel.ActionViewModel
import com.evnerel.dieselist.viewmodel.Activity
import com.evnerel.dieselist.viewmodel.ActivityWrapper
import com.evnerel.dieselist.viewmodel.Dieser
import com.evnerel.dieselist.viewmodel.FolderViewModel
import com.evnerel.dieselist.viewmodel.PushMessage
import com.evnerel.dieselist.viewmodel.User
import com.evnerel.dieselist.wrappers.DieselistWrapper
import com.evnerel.dieselist.ws.DieselistServices
import com.smartnsoft.droid4me.LifeCycle
import com.smartnsoft.droid4me.app.AppPublics
import com.smartnsoft.droid4me.cache.Values
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations
import com.smartnsoft.recyclerview.SmartRecyclerAdapter
import com.smartnsoft.recyclerview.SmartRecyclerViewWrapper

import de.hdodenhof.circleimageview.CircleImageView

import jp.wasabeef.glide.transformations.CropCircleTransformation

import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers

import travel.ithaka.android.horizontalpickerlib.PickerLayoutManager

@ActivityAnnotations.FragmentAnnotation(fragmentTitleIdentifier = R.string.applicationName, layoutIdentifier = R.layout.profile_fragment, homeAsBack = true)
class ProfileFragment : DieselistFragment(), View.OnClickListener, AppPublics.BroadcastListenerProvider {

    /**
     * Rows of the folder list; notifyDataChanged clears and refills this list on every rebuild and
     * hands it to smartRecyclerAdapter.
     */
    private val wrappers = ArrayList<SmartRecyclerViewWrapper<*>>()
    private val activities = ArrayList<Activity>()
    /**
     * The eight picker entries, added once in onFulfillDisplayObjects; their order sets each
     * entry's adapter position.
     */
    private val sortWrappers = ArrayList<SmartRecyclerViewWrapper<*>>()
    private lateinit var smartRecyclerAdapter: SmartRecyclerAdapter
    private lateinit var sortSmartRecyclerAdapter: SmartPositionRecyclerAdapter
    private lateinit var progressBar: ProgressBar

    /**
     * Id of the logged-in dieser, read from preferences.
     */
    private var currentDieserId: Long = 0
    /**
     * Zero means the fragment shows the logged-in dieser's own profile; any other value is the id
     * of the dieser being viewed.
     */
    private var otherDieserId: Long = 0

    private var nickname: TextView? = null
    private var avatar: CircleImageView? = null
    private var avatarBackground: ImageView? = null
    private var version: TextView? = null

    private var dieser: Dieser? = null
    private var folderRecyclerView: RecyclerView? = null
    private var sortRecyclerView: RecyclerView? = null
    private var scrollEmptyView: ScrollView? = null
    private var settingsFragment: SettingsFragment? = null
    private var friendsActivity: ActivityWrapper? = null
    var pickerLayoutManager: PickerLayoutManager? = null
    /**
     * Passed as-is to getDieser when the dieser is loaded.
     */
    private var fromMemory: Boolean = false
    /**
     * Last folder list received from Firebase; it stays null until the first emission, and
     * notifyDataChanged does nothing while it is null.
     */
    private var folders: ArrayList<FolderViewModel>? = null

    /**
     * Refreshes the screen when tokens of the Folder, Action or Dieser kind are broadcast.
     */
    override fun getBroadcastListener(): AppPublics.BroadcastListener = object : AppPublics.BroadcastListener {

        override fun getIntentFilter(): IntentFilter {
            val intentFilter = IntentFilter()
            DieselistApplication.getTokenKeeper()
                    .appendTo(intentFilter,
                            DieselistServices.TokenKind.Folder,
                            DieselistServices.TokenKind.Action,
                            DieselistServices.TokenKind.Dieser)
            return intentFilter
        }

        override fun onReceive(intent: Intent) {
            // Folder and Action changes only re-fetch the folders and rebuild the list; the header
            // is left alone.
            if (DieselistApplication.getTokenKeeper().belongsTo(intent, DieselistServices.TokenKind.Folder, DieselistServices.TokenKind.Action)) {
                retrieveViewModelAndCompute()
            } else if (DieselistApplication.getTokenKeeper().belongsTo(intent, DieselistServices.TokenKind.Dieser)) {
                // A Dieser change refreshes the business objects and passes notifyView as the
                // callback, so the nickname and avatar are read again.
                refreshBusinessObjectsAndDisplay(true, Runnable {
                    notifyView()
                }, true)
            }
        }
    }

    override fun onRetrieveDisplayObjects(view: View) {
        (view as ViewGroup).layoutTransition = LayoutTransition()
        avatar = view.findViewById(fr.evnerel.dieselist.R.id.avatar)
        nickname = view.findViewById(fr.evnerel.dieselist.R.id.nickname)
        scrollEmptyView = view.findViewById(R.id.scrollEmptyView)
        folderRecyclerView = view.findViewById(R.id.folderRecyclerView)
        sortRecyclerView = view.findViewById(R.id.sortRecyclerView)
        progressBar = view.findViewById(R.id.progress_bar)
        // Requires the fragment to be attached to an activity; the non-null assertion throws
        // otherwise.
        if (activity?.intent?.hasExtra(DIESER_EXTRA)!!) {
            dieser = activity?.intent?.getSerializableExtra(DIESER_EXTRA) as Dieser
        }
        // The id comes from the serialized dieser when that extra exists; otherwise it comes from
        // the id extra, which defaults to 0 and therefore means the own profile.
        dieser?.let {
            otherDieserId = it.id!!
        } ?: run {
            otherDieserId = activity?.intent?.getLongExtra(DIESER_ID_EXTRA, 0L)!!
        }
        if (activity is DieselistActivity) {
            toolbar = view.findViewById(fr.evnerel.dieselist.R.id.toolbar)
            activity?.let { activity ->
                var backArrow = ContextCompat.getDrawable(activity, R.drawable.ic_arrow_back)
                // Tints the back arrow white; SRC_ATOP keeps the arrow's shape and replaces its
                // colour.
                backArrow?.setColorFilter(ContextCompat.getColor(activity, android.R.color.white), PorterDuff.Mode.SRC_ATOP)
                toolbar?.setNavigationIcon(backArrow)
                toolbar?.setNavigationOnClickListener { activity.onBackPressed() }
            }
        }
        avatar!!.setOnClickListener(this)
        currentDieserId = LogInActivity.getCurrentDieserId(preferences)!!
        // Another dieser's profile shows only the header, so the list views are hidden from the
        // start.
        if (otherDieserId != 0L) {
            scrollEmptyView?.visibility = View.GONE
            folderRecyclerView?.visibility = View.GONE
            sortRecyclerView?.visibility = View.GONE
        }
    }

    override fun onRetrieveBusinessObjects() {
        try {
            // Loads the viewed dieser when one is set and the logged-in dieser otherwise; a cache
            // failure is rethrown as the life cycle's unavailable-object exception.
            dieser =
                    DieselistServices
                            .getInstance()
                            .getDieser(fromMemory, if (otherDieserId != 0L) otherDieserId.toString() else currentDieserId.toString())
        } catch (exception: Values.CacheException) {
            throw LifeCycle.BusinessObjectUnavailableException(exception)
        }
    }

    override fun onFulfillDisplayObjects() {
        notifyView()
        // A PushMessage with extras passed under FIRST_FRIEND opens the reward screen on top of
        // the profile.
        val message = activity?.intent?.getSerializableExtra(FIRST_FRIEND) as? PushMessage
        if (message != null && message.extras != null) {
            startActivity(Intent(activity, RewardActivity::class.java).putExtra("pushMessageExtra", message).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        smartRecyclerAdapter = SmartRecyclerAdapter(activity, inflater)
        folderRecyclerView?.adapter = smartRecyclerAdapter
        folderRecyclerView?.setHasFixedSize(false)
        folderRecyclerView?.layoutManager = LinearLayoutManager(context)
        folderRecyclerView?.itemAnimator = DefaultItemAnimator()
        sortSmartRecyclerAdapter = SmartPositionRecyclerAdapter(activity, inflater)
        sortRecyclerView?.adapter = sortSmartRecyclerAdapter
        // The horizontal picker keeps full opacity and scales off-centre items down by 10%;
        // together with the snap helper, a fling always comes to rest on one centred entry.
        pickerLayoutManager = PickerLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        pickerLayoutManager?.setChangeAlpha(false)
        pickerLayoutManager?.setScaleDownBy(0.1f)
        pickerLayoutManager?.setScaleDownDistance(0.1f)
        LinearSnapHelper().attachToRecyclerView(sortRecyclerView)
        sortRecyclerView?.layoutManager = pickerLayoutManager
        // Position 0 is Repertory. Before any entry has been selected, it is the first laid-out
        // child that retrieveViewModelAndCompute falls back to.
        sortWrappers.add(ProfileSortActionWrapper(ProfileSortViewModel(ActionViewHolder.ActionType.Repertory)))
        sortWrappers.add(ProfileSortActionWrapper(ProfileSortViewModel(ActionViewHolder.ActionType.Diese)))
        sortWrappers.add(ProfileSortActionWrapper(ProfileSortViewModel(ActionViewHolder.ActionType.Confirm)))
        sortWrappers.add(ProfileSortActionWrapper(ProfileSortViewModel(ActionViewHolder.ActionType.Crush)))
        sortWrappers.add(ProfileSortActionWrapper(ProfileSortViewModel(ActionViewHolder.ActionType.FolderOpenning)))
        sortWrappers.add(ProfileSortActionWrapper(ProfileSortViewModel(ActionViewHolder.ActionType.Date)))
        sortWrappers.add(ProfileSortActionWrapper(ProfileSortViewModel(ActionViewHolder.ActionType.Kiss)))
        sortWrappers.add(ProfileSortActionWrapper(ProfileSortViewModel(ActionViewHolder.ActionType.FolderArchived)))
        sortSmartRecyclerAdapter.setWrappers(sortWrappers)
        sortSmartRecyclerAdapter.notifyDataSetChanged()

        // Starts the folder subscription only after both adapters exist, because notifyDataChanged
        // writes to smartRecyclerAdapter.
        retrieveViewModelAndCompute()

        // Shared by both listeners below; it holds the entry that was last picked, so scrolling
        // does not clear that entry's highlight.
        var lastViewSelected: View? = null

        pickerLayoutManager?.setOnScrollStopListener(object : PickerLayoutManager.onScrollStopListener {
            override fun selectedView(element: View) {
                // A scroll that stops on the entry already picked does not rebuild the list.
                if (element == lastViewSelected) return
                else {
                    element.isSelected = true
                    element.isActivated = true
                    lastViewSelected = element
                    notifyDataChanged(element)
                    // Runs after the new view is marked, so every other child loses its selected
                    // and activated state.
                    deselectActionViews(lastViewSelected)
                }
            }
        })

        sortRecyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Clears stale highlights on every scroll step while keeping the last picked entry
                // marked.
                deselectActionViews(lastViewSelected)
            }
        })

        val addAction = requireView().findViewById<FrameLayout>(R.id.addAction)
        addAction.setOnClickListener {
            startActivity(Intent(context, ActionActivity::class.java))
        }

        // The ranks, the badges and the map of dieses of the dieser shown, once it is loaded
        toolbar?.inflateMenu(R.menu.profile_menu)
        // Maps the grades and badges items to their screens; any other item opens the map. The
        // dieser is passed as-is and is null until it has loaded.
        toolbar?.setOnMenuItemClickListener { item ->
            val screen = when (item.itemId) {
                R.id.grades -> GradeActivity::class.java
                R.id.badges -> BadgesActivity::class.java
                else -> DieseMapActivity::class.java
            }
            startActivity(Intent(context, screen).putExtra(DIESER_EXTRA, dieser))
            true
        }
    }

    /**
     * Shows the progress bar and subscribes to the logged-in dieser's folders on the main thread.
     * Without a context, nothing is subscribed and the bar stays visible.
     */
    fun retrieveViewModelAndCompute() {
        progressBar.visibility = View.VISIBLE
        context?.let { context ->
            FirebaseController.getCurrentDieserFolders(context)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Subscriber<ArrayList<FolderViewModel>>() {
                        override fun onCompleted() {
                        }

                        override fun onError(e: Throwable?) {
                            // An error only hides the bar; the list keeps what it showed before.
                            progressBar.visibility = View.GONE
                        }

                        override fun onNext(t: ArrayList<FolderViewModel>?) {
                            t?.let {
                                folders = it
                                // The selected picker child is used; the first laid-out child is
                                // used only when none is selected yet.
                                val firstItem: View? = (0 until (pickerLayoutManager?.childCount ?: 0))
                                        .mapNotNull { index -> pickerLayoutManager?.getChildAt(index) }
                                        .firstOrNull { child -> child.isSelected } ?: pickerLayoutManager?.getChildAt(0)
                                // When the picker has no laid-out child yet, nothing is selected
                                // and the list waits for the first scroll stop.
                                firstItem?.isSelected = true
                                firstItem?.isActivated = true
                                firstItem?.let { view -> notifyDataChanged(view) }
                            }
                        }
                    })
        }
    }

    /**
     * Rebuilds the list for the ActionType stored in the tag of the given picker view. The tag is
     * set in ProfileSortActionAttributes.update, so the view must be a picker entry.
     */
    private fun notifyDataChanged(view: View) {
        if (folders == null) return
        progressBar.visibility = View.GONE
        val actionType = view.tag as ActionViewHolder.ActionType
        val items = retrieveViewModelsFromType(actionType)
        val size = wrappers.size
        wrappers.clear()
        // Announces the removal of the old rows before the new ones are inserted, so the item
        // animator sees one removal and one insertion.
        smartRecyclerAdapter.notifyItemRangeRemoved(0, size)
        if (items.size > 0) {
            // Only action containers carry an actionViewModel. Repertory gets no counter row, and
            // any other type gets one counter built from the newest action. For example, three
            // Kiss actions give 1 counter plus 3 action rows, so 4 rows are inserted.
            items[0].actionViewModel?.let {
                wrappers.add(DieserFragment.CounterWrappers(it))
            }
        }
        items.forEach {
            wrappers.add(CalendarFragment.ActionWrapper(it))
        }
        smartRecyclerAdapter.setWrappers(wrappers)
        if (wrappers.size > 0) smartRecyclerAdapter.notifyItemRangeInserted(0, wrappers.size)
        // Another dieser's profile keeps the list hidden whatever was rebuilt.
        if (otherDieserId != 0L) {
            scrollEmptyView?.visibility = View.GONE
            folderRecyclerView?.visibility = View.GONE
            sortRecyclerView?.visibility = View.GONE
        } else {
            // Visibility is switched only for Repertory: with no folders, the empty view replaces
            // both the list and the picker; other types leave visibility as it was.
            if (actionType == ActionViewHolder.ActionType.Repertory) {
                if (wrappers.size == 0) {
                    scrollEmptyView?.visibility = View.VISIBLE
                    folderRecyclerView?.visibility = View.GONE
                    sortRecyclerView?.visibility = View.GONE
                } else {
                    scrollEmptyView?.visibility = View.GONE
                    folderRecyclerView?.visibility = View.VISIBLE
                    sortRecyclerView?.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Clears the selected and activated state of every laid-out picker child except the given one;
     * null children are skipped.
     */
    private fun deselectActionViews(lastViewSelected: View?) {
        for (index in 0..pickerLayoutManager!!.childCount) {
            val item = pickerLayoutManager?.getChildAt(index)
            if (item == lastViewSelected || item == null) continue
            item.isSelected = false
            item.isActivated = false
        }
    }

    /**
     * Only the avatar registers this listener; a tap opens the photo screen with the loaded
     * dieser.
     */
    override fun onClick(view: View) {
        if (avatar === view) {
            startActivity(Intent(context, PhotoDieseActivity::class.java).putExtra(DIESER_EXTRA, dieser))
        }
    }

    /**
     * Fetches the user record for the dieser's id and fills the nickname and the avatar; errors
     * and a null user leave the header unchanged.
     */
    fun notifyView() {
        FirebaseController.getUser(dieser?.id.toString()).subscribe(object : Subscriber<User?>() {
            override fun onCompleted() {}
            override fun onError(e: Throwable?) {}
            override fun onNext(t: User?) {
                t?.let {
                    nickname?.text = it.nickname
                    nickname?.typeface = DieselistApplication.getTypefaceManager()!!.getTypeface(activity, DieselistApplication.Typefaces.RobotoBoldItalic)
                    val avatarSize = resources.getDimensionPixelSize(R.dimen.avatarBigSize)
                    // With no avatar URL, the image view keeps its current content.
                    if (!TextUtils.isEmpty(it.avatar)) {
                        // The avatar timestamp is used as the cache signature, so a changed
                        // timestamp reloads an image from the same URL. The image is fetched at
                        // the square avatarBigSize and cropped to a circle.
                        Glide.with(activity)
                                .load(it.avatar)
                                .signature(StringSignature(it.avatarTimestamp.toString()))
                                .override(avatarSize, avatarSize)
                                .bitmapTransform(CropCircleTransformation(activity))
                                .into(avatar)
                    }
                }
            }
        })
    }

    private var cursor: String? = ""
    /**
     * One picker entry, holding the action type it stands for.
     */
    class ProfileSortViewModel constructor(val actionType: ActionViewHolder.ActionType?) {}

    /**
     * Binds a picker entry to the profile_sort_item layout under the ProfileSortAction view type
     * and gives each created view its own attributes.
     */
    private inner class ProfileSortActionWrapper constructor(businessObject: ProfileSortViewModel?) : SmartRecyclerViewWrapper<ProfileSortViewModel?>(businessObject, DieselistWrapper.WrapperType.ProfileSortAction.ordinal, R.layout.profile_sort_item) {
        override fun extractNewViewAttributes(activity: android.app.Activity?, viewGroup: View?, businessObjectClass: ProfileSortViewModel?): Any {
            return ProfileSortActionAttributes(viewGroup)
        }
    }

    inner class ProfileSortActionAttributes constructor(view: View?) : SmartPositionRecyclerAttributes<ProfileSortViewModel>(view) {
        /**
         * The speed is in milliseconds per pixel, so a 1000 px scroll to a tapped entry takes 250
         * ms.
         */
        val linearSmoothScroller: LinearSmoothScroller = object : LinearSmoothScroller(context) {
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics?): Float {
                return 0.25f
            }
        }

        /**
         * Empty; the position-based update below does the binding.
         */
        override fun update(activity: android.app.Activity?, businessObject: Any?, isSelected: Boolean) {}
        /**
         * Sets the icon and label from the action type and stores the type in the view's tag for
         * notifyDataChanged. A tap scrolls the picker to this position, and the scroll stop
         * listener then picks the entry.
         */
        override fun update(activity: android.app.Activity, businessObject: ProfileSortViewModel, position: Int) {
            val icon = itemView.findViewById<ImageView>(R.id.icon)
            icon.setImageResource(businessObject.actionType?.getIconResourceFromAction()!!)
            val label = itemView.findViewById<TextView>(R.id.label)
            label.text = itemView.resources.getString(businessObject.actionType?.getLabelFromAction()!!)
            itemView.tag = businessObject.actionType
            itemView.setOnClickListener {
                linearSmoothScroller.targetPosition = position
                pickerLayoutManager?.startSmoothScroll(linearSmoothScroller)
            }
        }
    }

    /**
     * Repertory yields one container per folder, without an action, sorted newest folder first.
     * Any other type yields one container per matching action across all folders, sorted newest
     * action first; null timestamps go last.
     */
    private fun retrieveViewModelsFromType(type: ActionViewHolder.ActionType): ArrayList<CalendarFragment.ViewModelContainer> {
        val items = ArrayList<CalendarFragment.ViewModelContainer>()
        folders?.let {
            if (type == ActionViewHolder.ActionType.Repertory) {
                it.forEach { folder -> items.add(CalendarFragment.ViewModelContainer(null, folder, CalendarFragment.DisplayType.Profile)) }
                if (items.size > 1) {
                    items.sortByDescending { view -> view.folderViewModel?.timestamp }
                }
            } else {
                it.forEach { folder ->
                    val actions = ArrayList<ActionViewModel>()
                    folder.actions.filter { action -> action.action == type.value }.forEach { action ->
                        actions.add(action)
                    }
                    actions.forEach { action -> items.add(CalendarFragment.ViewModelContainer(action, folder, CalendarFragment.DisplayType.Profile)) }
                }
                if (items.size > 1) {
                    items.sortByDescending { view -> view.actionViewModel?.timestamp }
                }
                // Numbers the actions downward from the count, so with three items the newest gets
                // position 3 and the oldest gets 1.
                items.forEachIndexed { index, container -> container.actionViewModel?.position = items.size - index }
            }
        }
        return items
    }

    companion object {
        /**
         * Extra holding a serialized Dieser; it is also passed on to the screens opened from this
         * profile.
         */
        const val DIESER_EXTRA = "dieserExtra"
        /**
         * Extra holding a dieser id as a long; it is read only when no Dieser extra is present.
         */
        const val DIESER_ID_EXTRA = "dieserIdExtra"
        /**
         * Extra holding a PushMessage that opens the reward screen.
         */
        const val FIRST_FRIEND = "firstFriends"
        private const val UPDATE_ACTIVITY_LIST_ACTION = "updateActivityListAction"
        const val ONE_STAR = "_one_star"
        const val TWO_STARS = "_two_stars"
    }
}
