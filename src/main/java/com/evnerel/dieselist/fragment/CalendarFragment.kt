/*
 * Shows a month calendar that marks the days carrying the current user's actions, and lists under
 * it the actions of the day the user taps. Folders come from FirebaseController, either at display
 * time through retrieveFolders or after an Action or Folder broadcast through
 * refreshCalendarFromAddNotification. addActionCalendar turns those folders into calendar marks,
 * and computeViewModel flattens them into the viewModels list. A day click filters viewModels into
 * the wrappers list, which the adapter shares, and ActionAttributes then binds each row according
 * to its DisplayType. onFulfillDisplayObjects must create the adapter and the handler before it
 * calls retrieveFolders, because later updates use both.
 */
package com.evnerel.dieselist.fragment

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarLayout
import com.haibin.calendarview.CalendarView
import com.evnerel.dieselist.ActionActivity
import com.evnerel.dieselist.AddActionActivity
import com.evnerel.dieselist.DieselistApplication
import com.evnerel.dieselist.LogInActivity
import com.evnerel.dieselist.R
import com.evnerel.dieselist.firebase.FirebaseController
import com.evnerel.dieselist.messaging.message.messageItem.action.ActionViewHolder
import com.evnerel.dieselist.viewmodel.ActionViewModel
import com.evnerel.dieselist.viewmodel.Dieser
import com.evnerel.dieselist.viewmodel.Extras
import com.evnerel.dieselist.viewmodel.FolderViewModel
import com.evnerel.dieselist.wrappers.DieselistWrapper
import com.evnerel.dieselist.ws.DieselistServices
import com.smartnsoft.droid4me.LifeCycle
import com.smartnsoft.droid4me.app.AppPublics
import com.smartnsoft.droid4me.cache.Values
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations
import com.smartnsoft.droid4me.support.v4.app.SmartFragment
import com.smartnsoft.recyclerview.SmartRecyclerAdapter
import com.smartnsoft.recyclerview.SmartRecyclerAttributes
import com.smartnsoft.recyclerview.SmartRecyclerViewWrapper

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.GregorianCalendar
import java.util.HashMap

import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

/**
 * The annotation supplies the layout, the title and the home-as-back behaviour. The class acts as
 * its own listener for calendar selection, month changes, year changes and the add button, and it
 * provides the broadcast listener that triggers refreshes.
 */
@ActivityAnnotations.FragmentAnnotation(fragmentTitleIdentifier = R.string.Menu_Action, homeAsBack = true, layoutIdentifier = R.layout.calendar_fragment)
class CalendarFragment : DieselistFragment(), CalendarView.OnCalendarSelectListener, CalendarView.OnYearChangeListener, CalendarView.OnMonthChangeListener, View.OnClickListener, AppPublics.BroadcastListenerProvider {

    private lateinit var month: TextView
    private lateinit var year: TextView
    /**
     * Holds the year last reported by onMonthChange and feeds the year picker opened from the
     * month/year header. It starts at 0 until the calendar reports a month.
     */
    private var yearValue: Int? = 0
    /**
     * The dot after MMM is a literal character in the pattern, so formatting yields the
     * abbreviated month followed by a dot. onMonthChange strips every dot afterwards.
     */
    private val simpleDateFormat: SimpleDateFormat = SimpleDateFormat("MMM.")
    internal lateinit var calendarView: CalendarView
    private lateinit var smartRecyclerAdapter: SmartRecyclerAdapter
    /**
     * A flat list with one entry per action, each paired with its folder. It is replaced as a
     * whole on each refresh and only filtered when the user picks a day.
     */
    internal var viewModels: ArrayList<ViewModelContainer> = arrayListOf()
    /**
     * The same list instance is handed to smartRecyclerAdapter.setWrappers. notifyDataSetChanged
     * therefore clears and refills it in place before it sends range notifications.
     */
    private val wrappers: MutableList<SmartRecyclerViewWrapper<*>> = ArrayList()
    internal var isConverted: Boolean = false
    internal lateinit var dieser : Dieser
    internal lateinit var extras : Extras
    internal lateinit var handlerFragment: Handler
    /**
     * The filter subscribes only to the Action and Folder token kinds. onReceive checks again with
     * belongsTo, so only matching intents trigger a refresh, and that refresh passes no action, so
     * the calendar does not scroll.
     */
    override fun getBroadcastListener(): AppPublics.BroadcastListener {
        return object : AppPublics.BroadcastListener {
            override fun getIntentFilter(): IntentFilter {
                val intentFilter = IntentFilter()
                DieselistApplication.getTokenKeeper().appendTo(intentFilter,
                        DieselistServices.TokenKind.Action,
                        DieselistServices.TokenKind.Folder)
                return intentFilter
            }

            override fun onReceive(intent: Intent) {
                if (DieselistApplication.getTokenKeeper()
                                .belongsTo(intent, DieselistServices.TokenKind.Action, DieselistServices.TokenKind.Folder)) {
                    refreshCalendarFromAddNotification(null)
                }
            }

        }
    }

    /**
     * Result type of getDensity. NODPI is the fallback used when no display metrics are available.
     */
    enum class Density {
        LDPI,
        MDPI,
        HDPI,
        XHDPI,
        XXHDPI,
        XXXHDPI,
        ULTRADPI,
        NODPI
    }

    /**
     * The calendar cell height comes from a dimension resource. The !! on the resource lookup
     * throws if the fragment has no context at this point.
     */
    override fun onRetrieveDisplayObjects(view: View) {
        calendarView = view.findViewById<CalendarView>(R.id.calendarView)!!
        calendarView.setCalendarItemHeight(context?.resources?.getDimensionPixelSize(R.dimen.calendar_height)!!)
        year = view.findViewById(R.id.year)
        month = view.findViewById(R.id.month)
    }

    /**
     * Loads the current dieser and the locale-specific extras, which must be assigned before any
     * later use because both are lateinit. A cache failure is rethrown as
     * BusinessObjectUnavailableException so that the lifecycle framework handles it instead of the
     * fragment.
     */
    override fun onRetrieveBusinessObjects() {
        super.onRetrieveBusinessObjects()
        try {
            dieser = DieselistServices.getInstance()
                .getDieser(true, LogInActivity.getCurrentDieserId(preferences).toString())
            extras = DieselistServices.getInstance().getExtras(resources.configuration.locale)
        } catch (e: Values.CacheException) {
            throw LifeCycle.BusinessObjectUnavailableException(e)
        }

        // The account migration is considered only for Facebook logins that also have a Firebase
        // user and while the fragment is still attached to an activity.
        if (LogInActivity.hasLoggedInWithFacebook(preferences)) {
            if (FirebaseAuth.getInstance().currentUser != null) {
                val activity = activity
                if (activity != null) {
                    if (dieser.id.toString() != FirebaseAuth.getInstance().currentUser?.uid) {
                        // Migration runs only when the stored dieser id differs from the Firebase
                        // uid. The result is handed to the UI thread through RetrieveBusinessObjectsRunnable.
                        val response = DieselistServices.getInstance().migrateFacebookFirebaseAccount(dieser.id.toString(), FirebaseAuth.getInstance().currentUser?.uid ?: null)
                        this.activity?.runOnUiThread(RetrieveBusinessObjectsRunnable(response, activity, this))
                    }
                }
            }
        }
    }

    /**
     * Keeps the chat/folders node synced locally, wires the recycler view and the calendar
     * listeners, and only then starts loading folders. The handler and the adapter must exist
     * before retrieveFolders runs, because its subscriber works through them.
     */
    override fun onFulfillDisplayObjects() {
        val firebaseDatabase = FirebaseDatabase.getInstance()
        val databaseReference: DatabaseReference
        databaseReference = firebaseDatabase.reference
        val databaseReferenceFolders = databaseReference.root.child("chat").child("folders")
        databaseReferenceFolders.keepSynced(true)
        requireView().findViewById<RecyclerView>(R.id.actionRecyclerView).setHasFixedSize(false)
        requireView().findViewById<RecyclerView>(R.id.actionRecyclerView).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.actionRecyclerView).itemAnimator = DefaultItemAnimator()
        smartRecyclerAdapter = SmartRecyclerAdapter(activity, inflater)
        requireView().findViewById<RecyclerView>(R.id.actionRecyclerView).adapter = smartRecyclerAdapter
        calendarView.setOnCalendarSelectListener(this)
        calendarView.setOnYearChangeListener(this)
        calendarView.setOnMonthChangeListener(this)
        // The week starts on Monday, and single-select mode allows only one selected day at a
        // time, which is the one whose actions are listed.
        calendarView.setWeekStarWithMon()
        calendarView.setSelectSingleMode()
        val date = GregorianCalendar()
        date.setTimeInMillis(Date().time)
        // Tapping the month/year header opens the year picker at yearValue. Both branches open it
        // in the same way, whether or not the calendar layout is expanded.
        requireView().findViewById<LinearLayout>(R.id.monthYear).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val mCalendarLayout = requireView().findViewById<CalendarLayout>(R.id.calendarLayout)
                if (mCalendarLayout.isExpand()) {
                    calendarView.showYearSelectLayout(yearValue!!)
                    return
                }
                calendarView.showYearSelectLayout(yearValue!!)
            }
        })
        smartRecyclerAdapter.setWrappers(wrappers)
        handlerFragment = Handler()
        retrieveFolders()
        requireView().findViewById<FrameLayout>(R.id.addAction).setOnClickListener(this)
    }

    /**
     * Only user clicks rebuild the list, so a programmatic selection such as scrollToCalendar
     * leaves the list as it is. refreshCalendarFromAddNotification rebuilds it explicitly instead.
     */
    override fun onCalendarSelect(calendar: Calendar?, isClick: Boolean) {
        if(isClick) {
            notifyDataSetChanged(calendar)
        }
    }

    override fun onCalendarOutOfRange(calendar: Calendar?) {

    }

    /**
     * The calendar reports months starting at 1, while java.util.Calendar counts them from 0,
     * hence month - 1. For example, month 3 becomes index 2, which is March. The labels are hidden
     * while their text changes and shown again afterwards, and yearValue is updated for the year
     * picker.
     */
    override fun onMonthChange(year: Int, month: Int) {
        this.year.text = year.toString()
        this.month.visibility = View.INVISIBLE
        this.year.visibility = View.INVISIBLE
        val calendar = java.util.Calendar.getInstance()
        calendar.set(year, month - 1, 1)
        val date = calendar.time
        var dateString =  simpleDateFormat.format(date)
        // Every dot is removed, including one that the locale's own abbreviation may contain, and
        // then a single ". " is appended. A formatted "Mar." therefore ends up as "Mar. ".
        this.month.text = dateString.replace(".", "") +". "
        this.year.text = year.toString()
        yearValue = year
        this.month.visibility = View.VISIBLE
        this.year.visibility = View.VISIBLE
    }

    override fun onYearChange(year: Int) {
        this.year.text = year.toString()
    }

    override fun onClick(v: View?) {
        if(v == requireView().findViewById<FrameLayout>(R.id.addAction)) {
            startActivity(Intent(context, ActionActivity::class.java))
        }
    }

    /**
     * Rebuilds the list for the given day. The old rows are announced as removed and the new ones
     * as inserted, both starting at position 0. For example, with 3 old rows and 2 new ones, the
     * adapter gets a removal of positions 0 to 2 and then an insertion of positions 0 to 1. No
     * insertion is sent when the day has no actions.
     */
    fun notifyDataSetChanged(calendar: Calendar?) {
        val previousSize = wrappers.size
        wrappers.clear()
        val res: ArrayList<ViewModelContainer> = getViewModelsFromDate(calendar)
        for (model in res) {
            wrappers.add(ActionWrapper(model))
        }
        smartRecyclerAdapter.setWrappers(wrappers)
        SmartFragment.log.info("previous : $previousSize new : ${wrappers.size}")
        smartRecyclerAdapter.notifyItemRangeRemoved(0, previousSize)
        if(wrappers.size > 0) {
            smartRecyclerAdapter.notifyItemRangeInserted(0, wrappers.size)
        }
    }

    /**
     * Flattens folders into one container per action, each with the default Calendar display type.
     * Two folders holding 2 and 1 actions yield 3 containers in folder order, and a folder without
     * actions adds nothing.
     */
    fun computeViewModel(foldersArray : ArrayList<FolderViewModel>) : ArrayList<ViewModelContainer>{
        val viewModelsReturn = arrayListOf<ViewModelContainer>()
        for (folderViewModel in foldersArray) {
            for(actionViewModel in folderViewModel.actions) {
                viewModelsReturn.add(ViewModelContainer(actionViewModel, folderViewModel))
            }
        }
        return viewModelsReturn
    }

    /**
     * Marks every day that has at least one action. The library's months start at 1, hence the +1
     * on the java.util.Calendar month. Keys are the toString of the scheme calendar, so entries
     * that render the same string collapse into one, and the last one wins. The map is applied
     * right away and again in a posted runnable followed by update, so the marks are set a second
     * time once the view has handled its pending layout.
     */
    fun addActionCalendar(foldersArray : ArrayList<FolderViewModel>){
        val actions = arrayListOf<ActionViewModel>()
        for(folder in foldersArray){
            actions.addAll(folder.actions)
        }
        val map = HashMap<String, Calendar>()
        for(action in actions) {
            var date = GregorianCalendar()
            date.setTimeInMillis(action.timestamp)
            val year = date.get(java.util.Calendar.YEAR)
            val month = date.get(java.util.Calendar.MONTH)+1
            val day = date.get(java.util.Calendar.DAY_OF_MONTH)
            map[getSchemeCalendar(year, month, day, 0, action.action).toString()] = getSchemeCalendar(year, month, day, 0, action.action)
        }
        calendarView.setSchemeDate(map)
        calendarView.post(object : Runnable {
            override fun run() {
                calendarView.setSchemeDate(map)
                calendarView
                    .update()
            }
        })
    }

    /**
     * Builds a calendar cell for the given day that carries the action text as its scheme. It adds
     * an empty Scheme first and then one made from the colour and the text. Every caller passes 0
     * as the colour.
     */
    private fun getSchemeCalendar(year: Int, month: Int, day: Int, color: Int, text: String?): Calendar {
        val calendar = Calendar()
        calendar.setYear(year)
        calendar.setMonth(month)
        calendar.setDay(day)
        calendar.setSchemeColor(color)
        calendar.setScheme(text)
        calendar.addScheme(Calendar.Scheme())
        calendar.addScheme(color, text)
        return calendar
    }

    /**
     * Throws a NullPointerException if calendar is null, because of the !!. A single reference
     * calendar is reused for every filter call. Matching containers are returned newest first,
     * ordered by action timestamp.
     */
    private fun getViewModelsFromDate(calendar: Calendar?) : ArrayList<ViewModelContainer>{
        val res = arrayListOf<ViewModelContainer>()
        val calendarRef = GregorianCalendar()
        val calendarNow = GregorianCalendar()
        calendarNow.setTimeInMillis(calendar?.timeInMillis!!)
        res.addAll(viewModels.filter { it -> filter(calendarNow, calendarRef, it) })
        res.sortByDescending { it.actionViewModel?.timestamp }
        return res
    }

    /**
     * Compares the day of the year and the year in the default time zone, ignoring the time of
     * day. Two timestamps that both fall on the 40th day of the same year match. The same day of
     * the year in two different years does not.
     */
    private fun filter(now: GregorianCalendar, ref: GregorianCalendar, viewModelContainer : ViewModelContainer) : Boolean{
        ref.setTimeInMillis(viewModelContainer.actionViewModel?.timestamp!!)
        return now.get(java.util.Calendar.DAY_OF_YEAR) == ref.get(java.util.Calendar.DAY_OF_YEAR) && now.get(java.util.Calendar.YEAR) == ref.get(java.util.Calendar.YEAR)
    }

    /**
     * Reloads folders and handles the result on the main thread. It redraws the calendar marks,
     * replaces viewModels and, when an action is given, scrolls to that action's date. It then
     * rebuilds the list for the current selection and asks the rating manager whether to show its
     * popup. A null result and any error are ignored, and nothing runs without a context.
     */
    fun refreshCalendarFromAddNotification(actionViewModel: ActionViewModel?) {
        context?.let {
            FirebaseController.getCurrentDieserFolders(it).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Subscriber<ArrayList<FolderViewModel>>() {
                override fun onNext(folders: ArrayList<FolderViewModel>?) {
                    if (folders != null) {
                        addActionCalendar(folders)
                        viewModels = computeViewModel(folders)
                        val date = GregorianCalendar()
                        if (actionViewModel != null) {
                            date.setTimeInMillis(actionViewModel.timestamp)
                            val year = date.get(java.util.Calendar.YEAR)
                            val month = date.get(java.util.Calendar.MONTH) + 1
                            val day = date.get(java.util.Calendar.DAY_OF_MONTH)
                            calendarView.scrollToCalendar(year, month, day, true)
                        }
                        notifyDataSetChanged(calendarView.getSelectedCalendar())
                        DieselistApplication.getSmartAppRatingManager().fetchConfigurationAndTryToDisplayPopup()
                    }
                }

                override fun onCompleted() {}

                override fun onError(e: Throwable?) {}
            })
        }
    }

    /**
     * The subscription is added to the fragment's subscriptions collection when that collection is
     * not null. Nothing runs when the fragment has no context.
     */
    private fun retrieveFolders() {
        context?.let { context ->
            // The folders are not observed on the main thread, so the subscriber updates the UI through the handler;
            // it first converts the legacy diese list into folders when the user has none.
            val subscription: Subscription = FirebaseController.getCurrentDieserFolders(context).subscribe(RetrieveFoldersSubscriber(context, this))
            subscriptions?.add(subscription)
        }
    }

    /**
     * Binds one action_item row according to the container's DisplayType. Rows are recycled, so
     * each branch sets the visibility, text and style of the views it uses. Folder rows show dates
     * in the short numeric form, and action rows show them with the full month name.
     */
    class ActionAttributes(view: View?) : SmartRecyclerAttributes<ViewModelContainer>(view) {

        private val folderDateFormat = SimpleDateFormat("dd.MM.yyyy")
        private val actionDateFormat = SimpleDateFormat("dd MMMM yyyy")

        override fun update(activity: Activity, businessObject: ViewModelContainer, isSelected: Boolean) {
            // Each display type picks its own click target: folder, action detail, new folder,
            // folder picker, or a choice between folder and detail for Profile.
            when (businessObject.type) {
                DisplayType.Folder -> {
                    itemView.setOnClickListener(FolderClickListener(activity, businessObject))
                    businessObject.actionViewModel?.let { actionViewModel ->
                        when (actionViewModel.action) {
                            ActionViewHolder.ActionType.Diese.value -> {
                                itemView.findViewById<TextView>(R.id.dieseNumber).visibility = View.VISIBLE
                                itemView.findViewById<TextView>(R.id.dieseNumber).text = actionViewModel.number.toString()
                                itemView.findViewById<TextView>(R.id.dieseNumber).setTextColor(ContextCompat.getColor(itemView.context, android.R.color.white))
                                itemView.findViewById<TextView>(R.id.dieseNumber).setBackgroundResource(R.drawable.small_purple_little_background)
                            }
                            ActionViewHolder.ActionType.Confirm.value -> {
                                itemView.findViewById<TextView>(R.id.dieseNumber).visibility = View.VISIBLE
                                itemView.findViewById<TextView>(R.id.dieseNumber).text = actionViewModel.number.toString()
                                itemView.findViewById<TextView>(R.id.dieseNumber).setBackgroundResource(R.drawable.confirm_number_background)
                                itemView.findViewById<TextView>(R.id.dieseNumber).setTextColor(ContextCompat.getColor(itemView.context, android.R.color.black))
                            }
                            else -> {
                                itemView.findViewById<TextView>(R.id.dieseNumber).visibility = View.GONE
                            }
                        }
                        itemView.findViewById<TextView>(R.id.dieserName).typeface = DieselistApplication.getTypefaceManager().getTypeface(
                                itemView.context, DieselistApplication.Typefaces.RobotoBoldItalic)
                        itemView.findViewById<TextView>(R.id.dieserName).setTextSize(TypedValue.COMPLEX_UNIT_PX, itemView.resources.getDimension(R.dimen.message_entry_text_size))
                        itemView.findViewById<TextView>(R.id.dieserNickName).typeface = DieselistApplication.getTypefaceManager().getTypeface(
                                itemView.context, DieselistApplication.Typefaces.RobotoItalic)
                        itemView.findViewById<TextView>(R.id.dieserNickName).setTextColor(ContextCompat.getColor(itemView.context, R.color.black_half_transparent))
                        itemView.findViewById<TextView>(R.id.dieserNickName).setTextSize(TypedValue.COMPLEX_UNIT_PX, itemView.resources.getDimension(R.dimen.message_text_size))
                        itemView.findViewById<ImageView>(R.id.image).setImageResource(DieselistApplication.getIconResourceFromAction(actionViewModel.action))
                        itemView.findViewById<TextView>(R.id.emoji).visibility = View.GONE
                        itemView.findViewById<TextView>(R.id.dieserName).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.dieserNickName).visibility = View.VISIBLE
                        // Without a location the name line is hidden and the date line is raised
                        // to the entry text size. With a location, the name line shows the
                        // location and the date line shows the action date.
                        if (!actionViewModel.hasLocation()) {
                            itemView.findViewById<TextView>(R.id.dieserName).visibility = View.GONE
                            itemView.findViewById<TextView>(R.id.dieserNickName).setTextSize(TypedValue.COMPLEX_UNIT_PX, itemView.resources.getDimension(R.dimen.message_entry_text_size))
                        } else {
                            itemView.findViewById<TextView>(R.id.dieserName).text = actionViewModel.location
                        }
                        val date = Date()
                        date.setTime(actionViewModel.timestamp)
                        itemView.findViewById<TextView>(R.id.dieserNickName).text = actionDateFormat.format(date)
                    }
                }

                // Calendar rows show the action's label in a large custom typeface, using
                // setTextSize in scaled pixels. Under it they show the folder nickname, or the
                // folder date when the nickname is empty. A null nickname leaves whatever text the
                // recycled row already held.
                DisplayType.Calendar -> {
                    itemView.setOnClickListener(ActionDetailClickListener(activity, businessObject))
                    itemView.findViewById<TextView>(R.id.dieseNumber).visibility = View.GONE
                    businessObject.actionViewModel?.let { actionViewModel ->
                        itemView.findViewById<TextView>(R.id.dieserName).text = itemView.resources.getString(
                                DieselistApplication.getLabelFromAction(actionViewModel.action))

                        itemView.findViewById<TextView>(R.id.dieserName).typeface = DieselistApplication.getTypefaceManager().getTypeface(
                                itemView.context, DieselistApplication.Typefaces.chatteaMaman)
                        itemView.findViewById<TextView>(R.id.dieserName).setTextSize(40f)
                        itemView.findViewById<TextView>(R.id.dieserName).setTextColor(ContextCompat.getColor(itemView.context, R.color.black))

                        itemView.findViewById<ImageView>(R.id.image).setImageResource(DieselistApplication.getIconResourceFromAction(actionViewModel.action))
                        itemView.findViewById<TextView>(R.id.emoji).visibility = View.GONE
                    }
                    businessObject.folderViewModel?.let{ folderViewModel ->
                        itemView.findViewById<TextView>(R.id.dieserNickName).typeface = DieselistApplication.getTypefaceManager().getTypeface(
                                itemView.context, DieselistApplication.Typefaces.RobotoRegular)
                        itemView.findViewById<TextView>(R.id.dieserNickName).setTextSize(14f)
                        itemView.findViewById<TextView>(R.id.dieserNickName)
                                .setTextColor(ContextCompat.getColor(itemView.context, R.color.black_half_transparent))
                        itemView.findViewById<TextView>(R.id.emoji).visibility = View.GONE
                        folderViewModel.nickname?.let {
                            if(it.isEmpty()){
                                val date = Date()
                                date.setTime(folderViewModel.timestamp)
                                itemView.findViewById<TextView>(R.id.dieserNickName).text = actionDateFormat.format(date)
                            } else {
                                itemView.findViewById<TextView>(R.id.dieserNickName).text = it
                            }
                        }
                    }
                }

                // A fixed "new folder" row with its own background and icon. It uses no data from
                // the container apart from passing it to the click listener.
                DisplayType.NewFolder -> {
                    itemView.setOnClickListener(AddFolderClickListener(activity, businessObject))
                    itemView.findViewById<TextView>(R.id.dieserNickName).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                    itemView.findViewById<TextView>(R.id.dieserName).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.dieserNickName).text = itemView.resources.getString(R.string.FolderPicker_new_folder)
                    itemView.findViewById<TextView>(R.id.dieserNickName).typeface = DieselistApplication.getTypefaceManager().getTypeface(
                            itemView.context, DieselistApplication.Typefaces.RobotoBoldItalic)


                    itemView.findViewById<ImageView>(R.id.image).setBackgroundResource(R.drawable.new_folder_background)
                    itemView.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_add_folder)
                    itemView.findViewById<TextView>(R.id.emoji).visibility = View.GONE
                }

                // Tapping a folder while picking one applies these rules. Confirm requires at
                // least one Diese already in the folder, a Diese is refused if the folder already
                // has one, and a folder opening is refused if one exists. Otherwise
                // AddActionActivity starts with the action and the folder as extras. For example,
                // a Confirm on a folder with no Diese shows the dialog. A null action compares as
                // "" and so always starts the activity.
                DisplayType.PickFolder -> {
                    itemView.setOnClickListener { _ ->
                        if (businessObject.actionViewModel?.action ?: "" == ActionViewHolder.ActionType.Confirm.value
                                && hasActionFromType(businessObject.folderViewModel, ActionViewHolder.ActionType.Diese.value) == 0) {
                            var dialog: AlertDialog? = null
                            dialog = AlertDialog.Builder(activity).create()
                            dialog?.setTitle(itemView.resources.getString(R.string.AddDiese_informations))
                            dialog?.setMessage(itemView.resources.getString(R.string.FolderPicker_diese_before_confirm))
                            dialog?.setButton(DialogInterface.BUTTON_POSITIVE, itemView.resources.getString(android.R.string.ok), DialogInterface.OnClickListener { dialog, which ->

                                dialog.dismiss()
                            })
                            dialog?.show()
                        }
                        else if (businessObject.actionViewModel?.action ?: "" == ActionViewHolder.ActionType.Diese.value
                                && hasActionFromType(businessObject.folderViewModel, ActionViewHolder.ActionType.Diese.value) > 0) {
                            var dialog: AlertDialog? = null
                            dialog = AlertDialog.Builder(activity).create()
                            dialog?.setTitle(itemView.resources.getString(R.string.AddDiese_informations))
                            dialog?.setMessage(itemView.resources.getString(R.string.FolderPicker_already_diese_folder))
                            dialog?.setButton(DialogInterface.BUTTON_POSITIVE, itemView.resources.getString(android.R.string.ok), DialogInterface.OnClickListener { dialog, which ->

                                dialog.dismiss()
                            })
                            dialog?.show()
                        }
                        else if (businessObject.actionViewModel?.action ?: "" == ActionViewHolder.ActionType.FolderOpenning.value
                                && hasActionFromType(businessObject.folderViewModel, ActionViewHolder.ActionType.FolderOpenning.value) > 0) {
                            var dialog: AlertDialog? = null
                            dialog = AlertDialog.Builder(activity).create()
                            dialog?.setTitle(itemView.resources.getString(R.string.AddDiese_informations))
                            dialog?.setMessage(itemView.resources.getString(R.string.FolderPicker_already_open_folder))
                            dialog?.setButton(DialogInterface.BUTTON_POSITIVE, itemView.resources.getString(android.R.string.ok), DialogInterface.OnClickListener { dialog, which ->

                                dialog.dismiss()
                            })
                            dialog?.show()
                        } else {
                            activity.startActivity(Intent(activity, AddActionActivity::class.java)
                                    .putExtra("actionExtra", businessObject.actionViewModel)
                                    .putExtra("folderExtra", businessObject.folderViewModel)
                            )
                        }
                    }

                    // The folder's emoji, names and icon are drawn the same way here as for
                    // Profile rows.
                    computeFolderView(businessObject)
                }

                // A row with no action, or with a Repertory action, opens the folder and hides the
                // date. Any other action opens its detail and shows the action date.
                DisplayType.Profile -> {
                    itemView.findViewById<TextView>(R.id.dieserName).setTextColor(ContextCompat.getColor(itemView.context, R.color.black))
                    if (businessObject.actionViewModel == null || businessObject.actionViewModel?.action == ActionViewHolder.ActionType.Repertory.value) {
                        itemView.setOnClickListener(FolderClickListener(activity, businessObject))
                        itemView.findViewById<TextView>(R.id.actionDate).visibility = View.GONE
                    } else {
                        itemView.setOnClickListener(ActionDetailClickListener(activity, businessObject))
                        val date = Date()
                        date.setTime(businessObject.actionViewModel!!.timestamp)
                        itemView.findViewById<TextView>(R.id.actionDate).text = actionDateFormat.format(date)
                        itemView.findViewById<TextView>(R.id.actionDate).visibility = View.VISIBLE
                    }
                    computeFolderView(businessObject)

                    // The Diese badge colour cycles through four backgrounds by position % 4. For
                    // example, position 6 gives 2, which is blue. A negative position gives a
                    // negative remainder that matches no branch, so the recycled background stays
                    // as it was.
                    if (businessObject.actionViewModel != null && businessObject.actionViewModel?.action == ActionViewHolder.ActionType.Diese.value) {
                        itemView.findViewById<TextView>(R.id.dieseNumber).visibility = View.VISIBLE
                        val dieseNumber = businessObject.actionViewModel!!.position
                        itemView.findViewById<TextView>(R.id.dieseNumber).text = dieseNumber.toString()
                        when (dieseNumber % 4) {
                            0 -> itemView.findViewById<TextView>(R.id.dieseNumber).setBackgroundResource(R.drawable.small_red_background)
                            1 -> itemView.findViewById<TextView>(R.id.dieseNumber).setBackgroundResource(R.drawable.small_green_background_checked)
                            2 -> itemView.findViewById<TextView>(R.id.dieseNumber).setBackgroundResource(R.drawable.small_blue_background_checked)
                            3 -> itemView.findViewById<TextView>(R.id.dieseNumber).setBackgroundResource(R.drawable.small_yellow_little_background)
                        }

                    } else {
                        itemView.findViewById<TextView>(R.id.dieseNumber).visibility = View.GONE
                    }
                }
            }
        }

        /**
         * Counts the folder's actions whose type equals actionType. A null folder counts as 0, so
         * a picker row without a folder lets a Diese through but refuses a Confirm.
         */
        private fun hasActionFromType(folder: FolderViewModel?, actionType: String?): Int {
            return folder?.let { folder ->
                var size = folder.actions.filter { action ->
                    action.action == actionType
                }
                size.size
            } ?: 0
        }

        /**
         * Fills the row from the folder. An empty nickname falls back to the folder date in
         * dd.MM.yyyy form, and an empty first name hides the name line. A null nickname or first
         * name leaves the recycled text unchanged. Sizes are fixed at 20 sp and 14 sp, and the
         * emoji goes through the application's emoji converter.
         */
        private fun computeFolderView(businessObject: ViewModelContainer?) {
            businessObject?.let { businessObject ->
                businessObject.folderViewModel?.let { folderViewModel ->
                    itemView.findViewById<TextView>(R.id.emoji).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.dieserName).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.dieserNickName).visibility = View.VISIBLE
                    folderViewModel.nickname?.let {
                        if(it.isEmpty()){
                            val date = Date()
                            date.setTime(folderViewModel.timestamp)
                            itemView.findViewById<TextView>(R.id.dieserNickName).text = folderDateFormat.format(date)
                        } else {
                            itemView.findViewById<TextView>(R.id.dieserNickName).text = folderViewModel.nickname
                        }
                    }
                    folderViewModel.firstname?.let {
                        if(it.isEmpty()){
                            itemView.findViewById<TextView>(R.id.dieserName).visibility = View.GONE
                        } else {
                            itemView.findViewById<TextView>(R.id.dieserName).text = folderViewModel.firstname
                        }
                    }
                    itemView.findViewById<TextView>(R.id.dieserNickName).setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                    itemView.findViewById<TextView>(R.id.dieserName).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    itemView.findViewById<TextView>(R.id.dieserName).typeface = DieselistApplication.getTypefaceManager().getTypeface(
                            itemView.context, DieselistApplication.Typefaces.RobotoBoldItalic)
                    itemView.findViewById<TextView>(R.id.dieserNickName).typeface = DieselistApplication.getTypefaceManager().getTypeface(
                            itemView.context, DieselistApplication.Typefaces.RobotoBoldItalic)
                    itemView.findViewById<ImageView>(R.id.image).setImageResource(R.drawable.ic_shape)
                    itemView.findViewById<TextView>(R.id.emoji).text = DieselistApplication.getEmojiCompat(folderViewModel.emoji.toString())
                }
            }
        }
    }

    /**
     * Every row uses the Action wrapper type and the action_item layout. Its view attributes are
     * always an ActionAttributes, whatever the container's DisplayType.
     */
    class ActionWrapper(businessObject: ViewModelContainer?) : SmartRecyclerViewWrapper<ViewModelContainer>(businessObject, DieselistWrapper.WrapperType.Action.ordinal, R.layout.action_item) {

        override fun extractNewViewAttributes(activity: Activity?, view: View?, businessObjectClass: ViewModelContainer?): Any {
            return CalendarFragment.ActionAttributes(view)
        }
    }

    /**
     * Selects how ActionAttributes binds a row and what a tap on it opens.
     */
    enum class DisplayType {
        Calendar,
        Profile,
        Folder,
        PickFolder,
        NewFolder
    }

    /**
     * Pairs an action with its folder for one row. Either one may be null, and the type defaults
     * to Calendar, which is the type computeViewModel produces.
     */
    class ViewModelContainer(val actionViewModel : ActionViewModel?, val folderViewModel: FolderViewModel?, val type : DisplayType = DisplayType.Calendar){

    }

    companion object {

        /**
         * Maps the display density to the first matching range. Because the ranges are closed and
         * the first match wins, 1.5 gives MDPI and 2.0 gives HDPI. Any value not caught by an
         * earlier range, such as 5.0, gives ULTRADPI, and NODPI is returned only when there is no
         * context or no metrics.
         */
        fun getDensity(context: Context?): Density {
            val metrics = context?.resources?.displayMetrics
            metrics?.density?.let {
                return when {
                    it < 1f -> Density.LDPI
                    it in 1f..1.5f -> Density.MDPI
                    it in 1.5f..2f -> Density.HDPI
                    it in 2f..3.4f -> Density.XHDPI
                    it in 3.5f..4f -> Density.XXXHDPI
                    else -> Density.ULTRADPI
                }
            }
            return Density.NODPI
        }
    }
}
