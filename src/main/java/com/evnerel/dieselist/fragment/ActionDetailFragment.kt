/*
 * Shows the details of one action that the hosting activity passes in its intent under
 * ACTION_EXTRA. The screen has a coloured header with label, icon and date, the card of the folder
 * the action belongs to, a map of its place, a "how" section (place, moment, rounds, orgasms,
 * condom, duration, positions and extra categories) and an appreciation section (style, like
 * smiley, comment). onRetrieveDisplayObjects binds views and starts the asynchronous map load,
 * onRetrieveBusinessObjects loads the Extras catalogue, and onFulfillDisplayObjects calls
 * retrieveViewModelAndCompute, which fetches the folder by the action's folderKey and hands it to
 * FolderSubscriber on the main thread. notifyView redraws every section from actionViewModel,
 * folderViewModel and extras, and the broadcast listener repeats the fetch when Folder or Action
 * tokens arrive. The nested wrapper and attribute classes bind a DieseBusinessWrapper to recycler
 * rows, each with its own layout and view type.
 */
package com.evnerel.dieselist.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.evnerel.dieselist.DieselistApplication
import com.evnerel.dieselist.FolderActivity
import com.evnerel.dieselist.LogInActivity
import com.evnerel.dieselist.R
import com.evnerel.dieselist.firebase.FirebaseController
import com.evnerel.dieselist.messaging.message.messageItem.action.ActionViewHolder
import com.evnerel.dieselist.viewmodel.ActionViewModel
import com.evnerel.dieselist.viewmodel.Diese
import com.evnerel.dieselist.viewmodel.Extras
import com.evnerel.dieselist.viewmodel.FolderViewModel
import com.evnerel.dieselist.viewmodel.Like
import com.evnerel.dieselist.widget.CenterItemLayoutManager
import com.evnerel.dieselist.widget.CustomRelativeWrapper
import com.evnerel.dieselist.widget.DieselistRadioButton
import com.evnerel.dieselist.widget.countrypicker.CountryPicker
import com.evnerel.dieselist.wrappers.SmartAdapterObservableAdapter
import com.evnerel.dieselist.ws.DieselistServices
import com.smartnsoft.droid4me.LifeCycle
import com.smartnsoft.droid4me.app.AppPublics
import com.smartnsoft.droid4me.cache.Values
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations
import com.smartnsoft.recyclerview.SmartRecyclerAdapter
import com.smartnsoft.recyclerview.SmartRecyclerAttributes
import com.smartnsoft.recyclerview.SmartRecyclerViewWrapper

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import me.grantland.widget.AutofitTextView
import me.henrytao.smoothappbarlayout.SmoothAppBarLayout

import rx.android.schedulers.AndroidSchedulers

@ActivityAnnotations.FragmentAnnotation(fragmentTitleIdentifier = R.string.applicationName, layoutIdentifier = R.layout.action_detail_fragment)
open class ActionDetailFragment : DieselistFragment(), SwipeRefreshLayout.OnRefreshListener, AppPublics.BroadcastListenerProvider {

    /**
     * Set once from the activity intent in onRetrieveDisplayObjects and read by every compute
     * step; several steps apply !! to its timestamp, condom, comment and hasLocation(), so it must
     * be set before notifyView runs.
     */
    var actionViewModel: ActionViewModel? = null

    /**
     * Not assigned in this class. computeToolbar and computeFolder read it, and while it is null,
     * dieserId.toString() yields the text "null", so the owner comparisons fail and the folder
     * name rows keep their layout text.
     */
    var folderViewModel: FolderViewModel? = null
    private var roundIconDetailsText: TextView? = null
    private var orgamsIconDetailsText: TextView? = null
    private var condomIconDetailsText: TextView? = null
    private var whenIconDetailsText: TextView? = null
    private var placeIconDetailsText: TextView? = null
    private var durationIconDetailsText: TextView? = null
    protected lateinit var number: TextView
    protected lateinit var rootView: View
    private var content: View? = null
    var profile: LinearLayout? = null

    /**
     * Child map fragment looked up by R.id.map; computeMap only toggles the visibility of its
     * view, while drawing goes through dieseGoogleMap.
     */
    protected lateinit var mapFragment: SupportMapFragment
    /**
     * Assigned only in onMapReady, so computeMap must test ::dieseGoogleMap.isInitialized before
     * touching it; reading it earlier would throw UninitializedPropertyAccessException.
     */
    protected lateinit var dieseGoogleMap: GoogleMap

    private var houseIcon: TextView? = null
    private var supportIcon: TextView? = null
    private var accessoriesIcon: TextView? = null
    private var foodIcon: TextView? = null
    private var costumeIcon: TextView? = null

    /**
     * Horizontal strip of the action's positions; computeHow gives it a new adapter each time the
     * action carries a "position" key.
     */
    private var positionRecyclerView: RecyclerView? = null
    private var linearLayoutManager: LinearLayoutManager? = null

    var scrollView: ScrollView? = null
    /**
     * Stays null until computeToolbar inflates the owner menu; because computeToolbar runs on
     * every notifyView, this non-null value is what stops the menu from being inflated a second
     * time.
     */
    private var optionMenuItem: View? = null

    protected var recyclerView: RecyclerView? = null
    protected var smartRecyclerAdapter: SmartAdapterObservableAdapter? = null
    protected var layoutManager: LinearLayoutManager? = null
    protected var smoothAppbarLayout: SmoothAppBarLayout? = null
    /**
     * Extras catalogue loaded in onRetrieveBusinessObjects; computeHow and computeAppreciation
     * resolve the action's extra ids against it, so reading it before that load throws because it
     * is lateinit.
     */
    protected lateinit var extras: Extras
    /**
     * Shared list of position row wrappers; computeHow clears and refills it before handing it to
     * a new SmartRecyclerAdapter, so rows never accumulate across redraws.
     */
    protected val wrappers: MutableList<SmartRecyclerViewWrapper<*>> = ArrayList()

    /**
     * Header date pattern: two-digit day, abbreviated month name in the default locale, four-digit
     * year. SimpleDateFormat is not thread-safe; both formats are used only from main-thread view
     * code.
     */
    private val simpleDateFormat = SimpleDateFormat("dd MMM yyyy")
    /**
     * Numeric day.month.year pattern, used as the folder title when its nickname is empty.
     */
    private val folderDateFormat = SimpleDateFormat("dd.MM.yyyy")

    /**
     * The filter and onReceive both go through the token keeper with the same two kinds, Folder
     * and Action, so a matching broadcast re-runs the Firebase fetch and, through it, the whole
     * redraw.
     */
    override fun getBroadcastListener(): AppPublics.BroadcastListener {
        return object : AppPublics.BroadcastListener {
            public override fun getIntentFilter(): IntentFilter {
                val intentFilter = IntentFilter()
                // appendTo adds the actions for these token kinds to the filter; without them the
                // listener receives nothing.
                DieselistApplication.getTokenKeeper().appendTo(intentFilter, DieselistServices.TokenKind.Folder, DieselistServices.TokenKind.Action)
                return intentFilter

            }

            public override fun onReceive(intent: Intent) {
                // Intents for other token kinds are ignored, so unrelated broadcasts do not
                // trigger a refetch.
                if (DieselistApplication.getTokenKeeper().belongsTo(intent, DieselistServices.TokenKind.Folder, DieselistServices.TokenKind.Action)) {
                    retrieveViewModelAndCompute()
                }
            }
        }
    }

    /**
     * Binds every view and starts the map load; it does not draw any data, which waits for
     * onFulfillDisplayObjects.
     */
    override fun onRetrieveDisplayObjects(view: View) {
        rootView = view
        val actionViewModel = this.activity?.intent?.getSerializableExtra(ACTION_EXTRA)
        // The hosting activity must put an ActionViewModel under ACTION_EXTRA: with a missing
        // extra the nullable value is null and the cast to the non-null type throws, and a
        // different type throws ClassCastException.
        this.actionViewModel = actionViewModel as ActionViewModel
        // These ids come from fr.evnerel.dieselist.R, not from the imported R.
        number = view.findViewById(fr.evnerel.dieselist.R.id.dieseNumber)
        profile = view.findViewById<View>(R.id.profile) as LinearLayout
        content = view.findViewById(R.id.content)

        // The !! requires the layout to contain a map fragment with id R.id.map among this
        // fragment's children.
        mapFragment = childFragmentManager.findFragmentById(R.id.map)!! as SupportMapFragment
        mapFragment.getMapAsync(object : OnMapReadyCallback {

            // This runs asynchronously. dieseGoogleMap is only assigned here, so computeMap draws
            // the place once the map is ready, whichever of the map and the action comes first.
            override fun onMapReady(map : GoogleMap ) {
                this@ActionDetailFragment.dieseGoogleMap = map
                map.uiSettings.setAllGesturesEnabled(false)
                map.uiSettings.isCompassEnabled = false
                map.uiSettings.isMapToolbarEnabled = false
                map.uiSettings.isMyLocationButtonEnabled = false
                // actionViewModel was assigned just before getMapAsync, so this guard only skips
                // drawing when that assignment left it null; the callback redraws the map in case
                // computeMap ran earlier and returned early.
                actionViewModel?.let { computeMap() }
            }
        })

        smoothAppbarLayout = view.findViewById<View>(R.id.smooth_app_bar_layout) as SmoothAppBarLayout
        scrollView = view.findViewById<View>(R.id.scrollview) as ScrollView
        positionRecyclerView = view.findViewById<View>(R.id.positions_recycler) as RecyclerView
        // Fixed size skips relayout of the strip when its adapter contents change.
        positionRecyclerView?.setHasFixedSize(true)
        // CenterItemLayoutManager receives the recycler itself along with the horizontal
        // orientation.
        linearLayoutManager = CenterItemLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, positionRecyclerView)
        positionRecyclerView?.layoutManager = linearLayoutManager
        positionRecyclerView?.itemAnimator = DefaultItemAnimator()
        // Nested scrolling is off so vertical drags go to the surrounding ScrollView instead of
        // being taken by the horizontal strip.
        positionRecyclerView?.isNestedScrollingEnabled = false

        placeIconDetailsText = view.findViewById(R.id.placeIconDetails)
        whenIconDetailsText = view.findViewById(R.id.whenIconDetails)
        roundIconDetailsText = view.findViewById(R.id.roundIconDetails)
        orgamsIconDetailsText = view.findViewById(R.id.orgamsIconDetails)
        condomIconDetailsText = view.findViewById(R.id.condomIconDetails)
        durationIconDetailsText = view.findViewById(R.id.durationIconDetails)
        houseIcon = view.findViewById(R.id.houseIcon)
        supportIcon = view.findViewById(R.id.supportIconDetails)
        accessoriesIcon = view.findViewById(R.id.accessoriesIconDetails)
        foodIcon = view.findViewById(R.id.foodIconDetails)
        costumeIcon = view.findViewById(R.id.costumeIconDetails)
    }

    /**
     * Styles the toolbar for the action and, for the folder's owner, adds the options menu. It
     * runs on every notifyView, so each step must stay correct when repeated.
     */
    protected open fun computeToolbar() {
        val toolbar = rootView.findViewById<View>(fr.evnerel.dieselist.R.id.toolbar) as Toolbar
        this.toolbar = toolbar
        context?.let {
            // Background colour resource chosen from the action type; alpha 0 starts the toolbar
            // fully transparent over the header.
            val colorDrawable = ColorDrawable(ContextCompat.getColor(it, DieselistApplication.getColorFromAction(actionViewModel?.action)))
            colorDrawable.alpha = 0
            toolbar?.background = colorDrawable

            // ToolbarScrollListener receives the same ColorDrawable instance that is set as
            // background, so changes it makes to that drawable show on the toolbar.
            this.scrollView?.viewTreeObserver?.addOnScrollChangedListener(ToolbarScrollListener(colorDrawable, this))
            val upArrow = ContextCompat.getDrawable(it, R.drawable.ic_arrow_back)
            // SRC_ATOP keeps the arrow's shape from its own alpha and replaces its colour with
            // white.
            upArrow?.setColorFilter(ContextCompat.getColor(it, android.R.color.white), PorterDuff.Mode.SRC_ATOP)
            toolbar?.navigationIcon = upArrow
            toolbar?.setNavigationOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The up arrow behaves like the system back key for the hosting activity.
                    activity?.onBackPressed()
                }

            })
        }

        // Both ids are compared as strings, so a null folder gives "null" and fails unless the
        // current id also prints as "null"; the optionMenuItem test keeps the menu from being
        // inflated twice.
        if (folderViewModel?.dieserId.toString() == LogInActivity.getCurrentDieserId(preferences).toString() && optionMenuItem == null) {
            toolbar?.inflateMenu(R.menu.diese_menu)
            optionMenuItem = toolbar?.findViewById(R.id.options)
            // The options view found in the inflated menu gets the dialog listener directly,
            // rather than through a menu item listener.
            optionMenuItem?.setOnClickListener(ToolbarDialogClickListener(this))
        }
    }

    /**
     * Loads the Extras catalogue for the current locale before the display phase.
     */
    @Throws(LifeCycle.BusinessObjectUnavailableException::class)
    override fun onRetrieveBusinessObjects() {
        super.onRetrieveBusinessObjects()
        try {
            // The locale from the resources configuration selects the catalogue language, so
            // labels match the app's resource locale.
            extras = DieselistServices.getInstance().getExtras(resources.configuration.locale)
        } catch (exception: Values.CacheException) {
            // Wrapping the cache failure in BusinessObjectUnavailableException lets the droid4me
            // lifecycle treat the screen as unable to load, instead of letting the cache exception
            // escape.
            throw LifeCycle.BusinessObjectUnavailableException(exception)
        }

    }

    /**
     * Starts the data flow; drawing happens later, once the Firebase folder result arrives.
     */
    override fun onFulfillDisplayObjects() {
        val swipeRefreshLayout = view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // Pull-to-refresh is disabled, so onRefresh is never started by a gesture on this layout.
        swipeRefreshLayout.isEnabled = false

        retrieveViewModelAndCompute()

        // These four category icons are fixed emoji, set here and again in computeHow, so they
        // appear even before the folder result arrives.
        supportIcon?.text = DieselistApplication.getEmojiCompat("\uD83D\uDECF️")
        accessoriesIcon?.text = DieselistApplication.getEmojiCompat("⛓️")
        foodIcon?.text = DieselistApplication.getEmojiCompat("\uD83C\uDF82")
        costumeIcon?.text = DieselistApplication.getEmojiCompat("\uD83C\uDF85")
    }

    /**
     * Fetches the folder named by the action's folderKey; the !! throws if the action has no
     * folder key.
     */
    private fun retrieveViewModelAndCompute() {
        // observeOn(mainThread) makes FolderSubscriber receive the result on the UI thread, where
        // it may touch views. Each call opens a new subscription.
        FirebaseController.getFolderFromKey(this.actionViewModel?.folderKey!!).observeOn(AndroidSchedulers.mainThread()).subscribe(FolderSubscriber(this))
    }

    /**
     * Redraws all sections in this order; computeHow and computeAppreciation read the extras
     * catalogue, so it must be loaded first, and computeMap relies on mapFragment being bound.
     */
    internal open fun notifyView() {
        computeToolbar()
        computeHeader()
        computeFolder()
        computeMap()
        computeHow()
        computeAppreciation()
    }

    /**
     * Fills the "how" section from the action's extras map, whose keys ("place", "position",
     * "accessories", "support", "food", "costume") name lists of catalogue ids.
     */
    private fun computeHow() {
        // The whole section is visible only for the Diese and Confirm action types; the rows below
        // are still computed for other types.
        if (actionViewModel?.action == ActionViewHolder.ActionType.Diese.value || actionViewModel?.action == ActionViewHolder.ActionType.Confirm.value) {
            (requireView().findViewById<View>(R.id.how_layout) as LinearLayout).visibility = View.VISIBLE
        } else {
            (requireView().findViewById<View>(R.id.how_layout) as LinearLayout).visibility = View.GONE
        }

        var placeExtras = ArrayList<Extras.Extra>()
        // A missing extras map or missing "place" key counts as no place and hides the place row.
        val condition = actionViewModel?.extras?.containsKey("place") ?: false
        if (condition) {
            val places = actionViewModel?.extras?.get("place") ?: ArrayList()
            // The catalogue is the outer loop, so matches keep catalogue order, not the action's
            // id order. For place ids [a, b] with catalogue order b, a, both of type PLACE,
            // placeExtras becomes [b, a] and b picks the icon. An id listed twice adds its extra
            // twice.
            extras?.all?.forEach { extra ->
                places.forEach {
                    // An id matches only if the catalogue entry's type has the PLACE raw type; ids
                    // of other kinds are skipped.
                    if (it == extra.id && extra.type != null && extra.type!!.getExtraRawType() == Extras.ExtraRawType.PLACE) {
                        placeExtras.add(extra)
                    }
                }
            }

            // If the "place" key exists but none of its ids resolve, the place row keeps whatever
            // visibility it already had.
            if (!placeExtras.isEmpty()) {
                // Only the first match picks the emoji; a type with no branch leaves the previous
                // icon text.
                when (placeExtras[0].type) {
                    Extras.ExtraType.ONLINE -> placeIconDetailsText?.text = DieselistApplication.getEmojiCompat("\uD83C\uDF10")
                    Extras.ExtraType.DATING -> placeIconDetailsText?.text = DieselistApplication.getEmojiCompat("\uD83D\uDCF1")
                    Extras.ExtraType.HOME -> placeIconDetailsText?.text = DieselistApplication.getEmojiCompat("\uD83C\uDFE1")
                    Extras.ExtraType.BUILDING -> placeIconDetailsText?.text = DieselistApplication.getEmojiCompat("\uD83C\uDFE2")
                    Extras.ExtraType.PUBLIC_PLACE -> placeIconDetailsText?.text = DieselistApplication.getEmojiCompat("\uD83C\uDFDE")
                    Extras.ExtraType.TRANSPORT -> placeIconDetailsText?.text = DieselistApplication.getEmojiCompat("\uD83D\uDE8C")
                    Extras.ExtraType.INCREDIBLE -> placeIconDetailsText?.text = DieselistApplication.getEmojiCompat("\uD83D\uDE80")
                    else -> {
                        //Nothing
                    }
                }
                // The label is built from every matched place, not only the first.
                AddExtraFragment.computeLabelExtra(requireView().findViewById(R.id.placeLabelDetails), placeExtras)
                (requireView().findViewById<View>(R.id.placeLayoutDetails) as RelativeLayout).visibility = View.VISIBLE
            }
        } else {
            (requireView().findViewById<View>(R.id.placeLayoutDetails) as RelativeLayout).visibility = View.GONE
        }

        // The moment string must equal a WhenType name exactly; a non-empty unknown value leaves
        // icon and label unchanged but still shows the row.
        if (!TextUtils.isEmpty(actionViewModel?.moment)) {
            if (actionViewModel?.moment == Diese.WhenType.MORNING.name) {
                whenIconDetailsText?.text = DieselistApplication.getEmojiCompat("⏰")
                val timeLabelDetails = requireView().findViewById<TextView>(R.id.whenlabelDetails)
                timeLabelDetails.text = getString(R.string.AddAction_morning)
            } else if (actionViewModel?.moment == Diese.WhenType.DAYTIME.name) {
                whenIconDetailsText?.text = DieselistApplication.getEmojiCompat("☀️")
                val timeLabelDetails = requireView().findViewById<TextView>(R.id.whenlabelDetails)
                timeLabelDetails.text = getString(R.string.AddAction_daytime)
            } else if (actionViewModel?.moment == Diese.WhenType.EVENING.name) {
                whenIconDetailsText?.text = DieselistApplication.getEmojiCompat("\uD83C\uDF07")
                val timeLabelDetails = requireView().findViewById<TextView>(R.id.whenlabelDetails)
                timeLabelDetails.text = getString(R.string.AddAction_evening)
            } else if (actionViewModel?.moment == Diese.WhenType.NIGHT.name) {
                whenIconDetailsText?.text = DieselistApplication.getEmojiCompat("\uD83C\uDF1C")
                val timeLabelDetails = requireView().findViewById<TextView>(R.id.whenlabelDetails)
                timeLabelDetails.text = getString(R.string.AddAction_night)
            }

            (requireView().findViewById<View>(R.id.whenLayoutDetails) as RelativeLayout).visibility = View.VISIBLE
            (requireView().findViewById<View>(R.id.placeLayoutDetails) as RelativeLayout).layoutParams.run {
                this as LinearLayout.LayoutParams
                bottomMargin = 0
            }
        } else {
            (requireView().findViewById<View>(R.id.whenLayoutDetails) as RelativeLayout).visibility = View.GONE
            (requireView().findViewById<View>(R.id.placeLayoutDetails) as RelativeLayout).layoutParams.run {
                this as LinearLayout.LayoutParams
                // Without the moment row, a 15dip bottom margin keeps the gap under the place row.
                bottomMargin = resources.getDimensionPixelSize(R.dimen.dimen15dip)
            }
        }

        // Fixed emoji for the house, rounds and orgasm rows.
        houseIcon?.text = DieselistApplication.getEmojiCompat("\uD83C\uDFE1")
        roundIconDetailsText?.text = DieselistApplication.getEmojiCompat("\uD83E\uDD4A")
        orgamsIconDetailsText?.text = DieselistApplication.getEmojiCompat("\uD83D\uDCA6")

        val orgamsLabelDetails = requireView().findViewById<TextView>(R.id.orgasmLabelDetails)
        // A trailing space follows the count; a null orgasm value prints as "null ".
        orgamsLabelDetails.text = "${actionViewModel?.orgasm.toString()} "
        val roundLabelDetails = requireView().findViewById<TextView>(R.id.roundLabelDetails)
        // A stored round count of 0 is shown as "1 ", so 0 and 1 render the same; any other value
        // is printed as stored, with a trailing space.
        roundLabelDetails.text = if (actionViewModel != null && actionViewModel?.round == 0L) "1 " else {
            "${actionViewModel?.round.toString()} "
        }
        val condomLabelDetails = requireView().findViewById<TextView>(R.id.condomLabelDetails)
        // With a view model present, condom is read with !!, so a null condom value throws here;
        // yes or no picks both the label and one of two emoji.
        condomLabelDetails.text = "${if (actionViewModel != null && actionViewModel?.condom!!) getString(R.string.yes) else getString(R.string.Menu_no)} "
        condomIconDetailsText?.let {
            it.text = DieselistApplication.getEmojiCompat(if (actionViewModel != null && actionViewModel?.condom!!) "☔" else "\uD83C\uDF02")
        }

        // Empty, null and unrecognised durations all fall back to the normal-duration label and
        // icon, the same as NORMAL.
        if (!TextUtils.isEmpty(actionViewModel?.duration)) {
            if (actionViewModel?.duration == Diese.DurationType.SHORT.name) {
                val durationDetails = requireView().findViewById<TextView>(R.id.durationDetails)
                durationDetails.text = activity?.getString(R.string.AddDiese_shortDuration)
                durationIconDetailsText?.text = DieselistApplication.getEmojiCompat("\uD83D\uDC30")
            } else if (actionViewModel?.duration == Diese.DurationType.NORMAL.name) {
                val durationDetails = requireView().findViewById<TextView>(R.id.durationDetails)
                durationDetails.text = activity?.getString(R.string.AddDiese_normalDuration)
                durationIconDetailsText?.text = DieselistApplication.getEmojiCompat("\uD83C\uDFC3")
            } else if (actionViewModel?.duration == Diese.DurationType.LONG.name) {
                val durationDetails = requireView().findViewById<TextView>(R.id.durationDetails)
                durationDetails.text = activity?.getString(R.string.AddDiese_longDuration)
                durationIconDetailsText?.text = DieselistApplication.getEmojiCompat("\uD83D\uDC22")
            } else {
                val durationDetails = requireView().findViewById<TextView>(R.id.durationDetails)
                durationDetails.text = activity?.getString(R.string.AddDiese_normalDuration)
                durationIconDetailsText?.text = DieselistApplication.getEmojiCompat("\uD83C\uDFC3")
            }
        } else {
            val durationDetails = requireView().findViewById<TextView>(R.id.durationDetails)
            durationDetails.text = activity?.getString(R.string.AddDiese_normalDuration)
            durationIconDetailsText?.text = DieselistApplication.getEmojiCompat("\uD83C\uDFC3")
        }

        supportIcon?.text = DieselistApplication.getEmojiCompat("\uD83D\uDECF️")
        accessoriesIcon?.text = DieselistApplication.getEmojiCompat("⛓️")
        foodIcon?.text = DieselistApplication.getEmojiCompat("\uD83C\uDF82")
        costumeIcon?.text = DieselistApplication.getEmojiCompat("\uD83C\uDF85")

        // extraObjects is created if missing and emptied so that the position lookup below starts
        // from nothing on each redraw.
        if (actionViewModel?.extraObjects == null) {
            actionViewModel?.extraObjects = ArrayList()
        }
        actionViewModel?.extraObjects?.let { extraObject ->
            extraObject.clear()
        }
        // Position ids are the outer loop here, so order follows the action. For ids [p2, p1],
        // extraObjects gets p2 then p1; ids absent from the catalogue are dropped.
        actionViewModel?.let {
            it.extras?.let { extras ->
                extras["position"]?.let { positions ->
                    positions.forEach { id ->
                        this.extras.all.forEach { extra ->
                            if (id == extra.id) {
                                it.extraObjects?.add(extra)
                            }
                        }
                    }

                    var positionExtras = actionViewModel?.extraObjects ?: ArrayList()
                    // The shared wrapper list is rebuilt from the resolved positions before being
                    // given to a new adapter.
                    wrappers.clear()
                    positionExtras.forEach { positionExtra ->
                        wrappers.add(AddPositionFragment.PositionWrappers(AddPositionFragment.ExtraWrapper(positionExtra, true, false, false), 1))
                    }
                    // A fresh adapter with stable ids replaces any previous one each time the
                    // action has a "position" key; without that key the old adapter stays but the
                    // strip is hidden below.
                    val adapter = SmartRecyclerAdapter(activity, inflater)

                    adapter.setWrappers(wrappers)
                    adapter.setHasStableIds(true)
                    positionRecyclerView?.adapter = adapter
                }
            }
        }

        // howSize counts the position ids in the action, not the resolved extras, so an unknown id
        // still shows the strip.
        val howSize = actionViewModel?.extras?.get("position")?.size ?: 0
        positionRecyclerView?.visibility = if (howSize > 0) View.VISIBLE else View.GONE
        (requireView().findViewById<View>(R.id.how_layout) as LinearLayout).layoutParams.run {
            this as LinearLayout.LayoutParams
            // The how layout keeps a 20dip bottom margin only when no positions are listed,
            // because the strip otherwise fills that space.
            bottomMargin = if (howSize > 0) 0 else resources.getDimensionPixelSize(R.dimen.dimen20dip)
        }

        // Resolves the action's position ids against the catalogue again and appends each match to
        // extraObjects.
        actionViewModel?.let { actionViewModel ->
            actionViewModel.extras?.let { extrasContainer ->
                extrasContainer["position"]?.let { extrasId ->
                    extrasId.forEach { id ->
                        extras?.all?.forEach { extra ->
                            if (id == extra.id) {
                                actionViewModel.extraObjects?.add(extra)
                            }
                        }
                    }
                }
            }
        }
        // Each category is resolved against its own catalogue list; a missing key gives an empty
        // id list, and each catalogue list must be an ArrayList or the cast throws.
        val accessories = ActionViewModel.getExtraFromIds(extras?.accessories as ArrayList, actionViewModel?.extras?.get("accessories") ?: ArrayList())
        val support = ActionViewModel.getExtraFromIds(extras?.support as ArrayList, actionViewModel?.extras?.get("support") ?: ArrayList())
        val food = ActionViewModel.getExtraFromIds(extras?.food as ArrayList, actionViewModel?.extras?.get("food") ?: ArrayList())
        val costume = ActionViewModel.getExtraFromIds(extras?.costume as ArrayList, actionViewModel?.extras?.get("costume") ?: ArrayList())

        (requireView().findViewById<View>(R.id.accessoriesLayoutDetails) as RelativeLayout).visibility = if (accessories?.size ?: 0 == 0) View.GONE else View.VISIBLE
        (requireView().findViewById<View>(R.id.supportLayoutDetails) as RelativeLayout).visibility = if (support?.size ?: 0 == 0) View.GONE else View.VISIBLE
        (requireView().findViewById<View>(R.id.foodLayoutDetails) as RelativeLayout).visibility = if (food?.size ?: 0 == 0) View.GONE else View.VISIBLE
        (requireView().findViewById<View>(R.id.costumeLayoutDetails) as RelativeLayout).visibility = if (costume?.size ?: 0 == 0) View.GONE else View.VISIBLE

        // Labels are recomputed even for hidden rows, with null lists replaced by empty ones.
        AddExtraFragment.computeLabelExtra(requireView().findViewById(R.id.accessoriesLabelDetails), accessories ?: ArrayList())
        AddExtraFragment.computeLabelExtra(requireView().findViewById(R.id.supportLabelDetails), support ?: ArrayList())
        AddExtraFragment.computeLabelExtra(requireView().findViewById(R.id.foodLabelDetails), food ?: ArrayList())
        AddExtraFragment.computeLabelExtra(requireView().findViewById(R.id.costumeLabelDetails), costume ?: ArrayList())
    }

    /**
     * Header colour, label string and icon all come from DieselistApplication lookups keyed by the
     * action type, so one action type always gives one colour and icon.
     */
    private fun computeHeader() {
        context?.let {
            this.profile?.setBackgroundColor(ContextCompat.getColor(it, DieselistApplication.getColorFromAction(actionViewModel?.action)))
        }

        val action = (requireView().findViewById<View>(R.id.action) as TextView)
        action.text = getString(DieselistApplication.getLabelFromAction(actionViewModel?.action))

        (requireView().findViewById<View>(R.id.imageAction) as ImageView).setImageResource(DieselistApplication.getIconResourceFromAction(actionViewModel?.action))

        val date = Date()
        // The timestamp is milliseconds since the epoch and must be non-null because of the !!.
        date.time = actionViewModel?.timestamp!!
        val formattedDate = simpleDateFormat.format(date)

        // With a location the label reads "<location> - <formatted date>"; otherwise it is the
        // date alone.
        if (actionViewModel?.hasLocation()!!) {
            val dateLabel = requireView().findViewById<AutofitTextView>(R.id.dateLabel)
            dateLabel.text = "${actionViewModel?.location} - ${formattedDate}"
        } else {
            val dateLabel = requireView().findViewById<AutofitTextView>(R.id.dateLabel)
            dateLabel.text = formattedDate
        }
    }


    /**
     * Draws the folder card: emoji, nickname, first name and, for the owner, a link to the folder
     * screen.
     */
    private fun computeFolder() {
        val emoji = requireView().findViewById<TextView>(R.id.emoji)
        emoji.visibility = View.VISIBLE

        val dieserName = requireView().findViewById<TextView>(R.id.dieserName)
        dieserName.visibility = View.VISIBLE

        // A null nickname leaves the layout text; an empty one is replaced by the folder's
        // creation date in day.month.year form, which requires a non-null folder timestamp.
        if (folderViewModel?.nickname != null) {
            if (folderViewModel?.nickname?.isEmpty() == true) {

                val date = Date()
                date.time = folderViewModel?.timestamp!!
                val dieserNameLabel = requireView().findViewById<TextView>(R.id.dieserNickName)
                dieserNameLabel.text = folderDateFormat.format(date)

            } else {
                val dieserNameLabel = requireView().findViewById<TextView>(R.id.dieserNickName)
                dieserNameLabel.text = folderViewModel?.nickname
            }
        }

        // An empty first name hides the name row; a null one leaves it as it was.
        if (folderViewModel?.firstname != null) {
            if (folderViewModel?.firstname?.isEmpty() == true) {
                val dieserGenderLabel = requireView().findViewById<TextView>(R.id.dieserName)
                dieserGenderLabel.visibility = View.GONE
            } else {

                val dieserGenderLabel = requireView().findViewById<TextView>(R.id.dieserName)
                dieserGenderLabel.text = folderViewModel?.firstname
            }
        }

        context?.let {
            val frameLayout = requireView().findViewById<FrameLayout>(R.id.frame)
            frameLayout.setBackgroundColor(ContextCompat.getColor(it, android.R.color.white))
        }

        // Same string comparison as in computeToolbar. For the owner, the arrow appears and
        // tapping the card opens FolderActivity with this folder under "folderExtra"; for anyone
        // else the arrow and the first-name row are hidden, whatever the step above decided.
        if (folderViewModel?.dieserId.toString() == LogInActivity.getCurrentDieserId(preferences).toString()) {
            val arrow = requireView().findViewById<ImageView>(R.id.arrow)
            arrow.visibility = View.VISIBLE
            // setOnClickListener replaces any listener from an earlier redraw, so repeated calls
            // do not stack clicks.
            requireView().findViewById<FrameLayout>(R.id.frame).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    activity?.apply {
                        val intent = Intent(activity, FolderActivity::class.java).putExtra("folderExtra", folderViewModel as Serializable?)
                        activity?.startActivity(intent)
                    }
                }
            })
        } else {
            val arrow = requireView().findViewById<ImageView>(R.id.arrow)
            arrow.visibility = View.GONE

            val dieserGenderLabel = requireView().findViewById<TextView>(R.id.dieserName)
            dieserGenderLabel.visibility = View.GONE
        }

        val dieserNickNameTextView = requireView().findViewById<TextView>(R.id.dieserNickName)
        // Sizes are in sp and set on every call, overriding the layout values.
        dieserNickNameTextView.textSize = 20f
        val dieserNameTextView = requireView().findViewById<TextView>(R.id.dieserName)
        dieserNameTextView.textSize = 14f

        val dieserNameBoldItItalic = requireView().findViewById<TextView>(R.id.dieserName)
        dieserNameBoldItItalic.typeface = DieselistApplication.getTypefaceManager().getTypeface(context, DieselistApplication.Typefaces.RobotoBoldItalic)

        val dieserNickNameBoldItItalic = requireView().findViewById<TextView>(R.id.dieserNickName)
        dieserNickNameBoldItItalic.typeface = DieselistApplication.getTypefaceManager().getTypeface(context, DieselistApplication.Typefaces.RobotoBoldItalic)

        val imageBackground = requireView().findViewById<ImageView>(R.id.image)
        imageBackground.setImageResource(R.drawable.ic_shape)

        val emojiTextview = requireView().findViewById<TextView>(R.id.emoji)
        // The emoji field is turned into text with toString, so a null emoji prints as "null".
        emojiTextview.text = DieselistApplication.getEmojiCompat(folderViewModel?.emoji.toString())
    }

    /**
     * Shows the map only when the action has a location; if the map is not ready yet this returns
     * after making it visible, and onMapReady calls back in to place the marker.
     */
    private fun computeMap() {
        if (actionViewModel?.hasLocation()!!) {
            (mapFragment.view as View).visibility = View.VISIBLE
            if (!::dieseGoogleMap.isInitialized) return
            val location = LatLng(actionViewModel?.latitude!!, actionViewModel?.longitude!!)
            dieseGoogleMap.addMarker(MarkerOptions().position(location).title(actionViewModel?.location))
            // Centres on the place at zoom level ZOOM (7) with an animated move.
            dieseGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, ZOOM.toFloat()))
        } else {
            (mapFragment.view as View).visibility = View.GONE
        }
    }

    /**
     * Shows the style, the like smiley and the comment of the action.
     */
    private fun computeAppreciation() {
        // The style row appears only when the style id resolves in the styles catalogue; an
        // unknown id hides it like a null one.
        if (actionViewModel?.style != null && ActionViewModel.getExtraFromId(actionViewModel?.style ?: "", extras?.styles) != null) {
            val styleDetails = requireView().findViewById<TextView>(R.id.style)
            styleDetails.text = if (ActionViewModel.getExtraFromId(actionViewModel?.style ?: "", extras?.styles) != null) ActionViewModel.getExtraFromId(actionViewModel?.style ?: "", extras?.styles)?.label else ""
            (requireView().findViewById<View>(R.id.style) as TextView).visibility = View.VISIBLE
        } else {
            (requireView().findViewById<View>(R.id.style) as TextView).visibility = View.GONE
        }

        // The separator shows when a style resolved or when a comment exists; it is hidden only
        // when both are absent.
        if (actionViewModel?.style != null && ActionViewModel.getExtraFromId(actionViewModel?.style ?: "", extras?.styles) != null) {
            requireView().findViewById<View>(R.id.styleSeparator).visibility = View.VISIBLE
        } else if (TextUtils.isEmpty(actionViewModel?.comment)) {
            requireView().findViewById<View>(R.id.styleSeparator).visibility = View.GONE
        } else {
            requireView().findViewById<View>(R.id.styleSeparator).visibility = View.VISIBLE
        }

        // The like text is mapped to one of five smiley drawables, from 5 for VERY_GOOD down to 1
        // for VERY_BAD; a null result or an unmatched value shows the middle smiley 3.
        actionViewModel?.getLikeValue(actionViewModel?.like ?: "")?.let {
            when (it) {
                Diese.LikeType.VERY_GOOD -> requireView().findViewById<ImageView>(R.id.smiley).setImageResource(R.drawable.ic_smiley_selected_5)
                Diese.LikeType.GOOD -> requireView().findViewById<ImageView>(R.id.smiley).setImageResource(R.drawable.ic_smiley_selected_4)
                Diese.LikeType.NORMAL -> requireView().findViewById<ImageView>(R.id.smiley).setImageResource(R.drawable.ic_smiley_selected_3)
                Diese.LikeType.BAD -> requireView().findViewById<ImageView>(R.id.smiley).setImageResource(R.drawable.ic_smiley_selected_2)
                Diese.LikeType.VERY_BAD -> requireView().findViewById<ImageView>(R.id.smiley).setImageResource(R.drawable.ic_smiley_selected_1)
                else -> requireView().findViewById<ImageView>(R.id.smiley).setImageResource(R.drawable.ic_smiley_selected_3)
            }
        } ?: requireView().findViewById<ImageView>(R.id.smiley).setImageResource(R.drawable.ic_smiley_selected_3)

        // Crush, folder archived and folder opening actions carry no rating, so the smiley is
        // hidden for them.
        if (actionViewModel?.action == ActionViewHolder.ActionType.Crush.value || actionViewModel?.action == ActionViewHolder.ActionType.FolderArchived.value || actionViewModel?.action == ActionViewHolder.ActionType.FolderOpenning.value) {
            val smileyDetails = requireView().findViewById<ImageView>(R.id.smiley)
            smileyDetails.visibility = View.GONE
        } else {
            val smileyDetails = requireView().findViewById<ImageView>(R.id.smiley)
            smileyDetails.visibility = View.VISIBLE
        }

        // The !! requires a non-null comment; an empty one leaves the comment view as the layout
        // set it.
        if (!(actionViewModel?.comment?.isEmpty())!!) {
            val commentDetails = requireView().findViewById<TextView>(R.id.commentDetails)
            commentDetails.text = "\"${actionViewModel?.comment}" + "\u00A0" + "\""
            val commentDetailsTextview = requireView().findViewById<TextView>(R.id.commentDetails)
            commentDetailsTextview.visibility = View.VISIBLE
        }
    }

    /**
     * Remembers and broadcasts the Diese, Confirmation and Like token kinds, so listeners
     * registered for those kinds reload.
     */
    override fun onRefresh() {
        DieselistApplication.getTokenKeeper().rememberTokensAndBroadcast(DieselistServices.TokenKind.Diese, DieselistServices.TokenKind.Confirmation, DieselistServices.TokenKind.Like)
    }

    protected fun refresh() {

    }


    /**
     * Map row with view type 3 and layout diese_map_item; every row it creates shares the
     * recycler, the wrapper and the GoogleMap given here.
     */
    protected class MapWrapper(businessObject: DieseBusinessWrapper, private val recyclerView: RecyclerView, private val customRelativeWrapper: CustomRelativeWrapper, private val googleMap: GoogleMap) : SmartRecyclerViewWrapper<DieseBusinessWrapper>(businessObject, 3, R.layout.diese_map_item) {
        public override fun extractNewViewAttributes(activity: Activity?, view: View?, businessObject: DieseBusinessWrapper?): Any {
            return MapAttributes(view!!, recyclerView, customRelativeWrapper, googleMap)
        }
    }

    /**
     * Binds the map row: location text, map marker, place icon and label, and date.
     */
    internal class MapAttributes(view: View, recyclerView: RecyclerView, customRelativeWrapper: CustomRelativeWrapper, private val googleMap: GoogleMap) : SmartRecyclerAttributes<DieseBusinessWrapper>(view) {

        private val location: TextView
        private val placeIcon: ImageView
        private val placeLabel: TextView
        private val date: TextView
        val placeLayout: View
        val whereLayout: View
        val mapLayout: View
        private val listener: RecyclerView.OnScrollListener

        /**
         * Starts at 0 and is public and mutable; nothing in this class changes it.
         */
        var totalYScrolled: Int = 0
        init {
            location = view.findViewById(R.id.location)
            placeIcon = view.findViewById(R.id.place_icon)
            placeLabel = view.findViewById(R.id.place_label)
            date = view.findViewById(R.id.date)
            placeLayout = view.findViewById(fr.evnerel.dieselist.R.id.place_layout)
            whereLayout = view.findViewById(R.id.where_layout)
            mapLayout = view.findViewById(R.id.map_layout)
            listener = MapScrollListener(this, customRelativeWrapper)
            // setOnScrollListener replaces the recycler's single legacy scroll listener instead of
            // adding one, so binding a new row swaps in that row's MapScrollListener.
            recyclerView.setOnScrollListener(listener)
        }

        public override fun update(activity: Activity?, businessObject: DieseBusinessWrapper?, isSelected: Boolean) {
            // A null or empty location hides both the text and the "where" row.
            if (businessObject!!.diese.location != null && !businessObject!!.diese.location!!.isEmpty()) {
                location.text = businessObject.diese.location
                location.visibility = View.VISIBLE
                whereLayout.visibility = View.VISIBLE
            } else {
                location.visibility = View.GONE
                whereLayout.visibility = View.GONE
            }
            // A coordinate of exactly 0.0 on either axis counts as no position, so a point on the
            // equator or the prime meridian hides the map.
            if (businessObject.diese.latitude != 0.0 && businessObject.diese.longitude != 0.0) {
                mapLayout.visibility = View.VISIBLE
                val location = LatLng(businessObject.diese.latitude, businessObject.diese.longitude)
                googleMap.addMarker(MarkerOptions().position(location).title(businessObject.diese.location))
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, ZOOM.toFloat()))
                // The click listener needs a non-null activity because of the !!.
                itemView.findViewById<View>(R.id.map_layout).setOnClickListener(DieseMapClickListener(activity!!, businessObject))
            } else {
                mapLayout.visibility = View.GONE
            }
            if (businessObject.diese.extras != null) {

                val placeExtras = ArrayList<Extras.Extra>()
                // Same place matching as in computeHow: catalogue order, PLACE raw type only,
                // duplicates kept.
                businessObject.diese.extras?.forEach { diese ->
                    businessObject.extras.all.forEach { extra ->
                        if (diese == extra.id && extra.type != null && extra.type!!.getExtraRawType() == Extras.ExtraRawType.PLACE) {
                            placeExtras.add(extra)
                        }
                    }
                }

                if (!placeExtras.isEmpty()) {
                    // Only five place types have a drawable here; any other type, ONLINE and
                    // DATING included, keeps the previous icon image.
                    when (placeExtras[0].type) {
                        Extras.ExtraType.HOME -> placeIcon.setImageResource(R.drawable.ic_place_home_background)
                        Extras.ExtraType.BUILDING -> placeIcon.setImageResource(R.drawable.ic_building_background)
                        Extras.ExtraType.PUBLIC_PLACE -> placeIcon.setImageResource(R.drawable.ic_public_place_background)
                        Extras.ExtraType.TRANSPORT -> placeIcon.setImageResource(R.drawable.ic_place_transport_background)
                        Extras.ExtraType.INCREDIBLE -> placeIcon.setImageResource(R.drawable.ic_place_incredible_background)
                        else -> {
                            //Nothing
                        }
                    }

                    AddExtraFragment.computeLabelExtra(placeLabel, placeExtras)

                    placeLabel.visibility = View.VISIBLE
                    placeIcon.visibility = View.VISIBLE
                } else {
                    // Without matched places the date is centred in place of the hidden place
                    // label and icon.
                    putDateCenterInParent()
                }
            } else {
                putDateCenterInParent()
            }

            // DateUtils formats the date with the year in the device locale; dateInMillisecond
            // must be non-null because of the !!.
            date.text = DateUtils.formatDateTime(activity, businessObject.diese.dateInMillisecond!!.toLong(), DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR)
        }

        /**
         * Hides the place views and centres the date; the date's parent must be a RelativeLayout
         * for this cast to succeed.
         */
        private fun putDateCenterInParent() {
            placeLabel.visibility = View.GONE
            placeIcon.visibility = View.GONE

            val p = date.layoutParams as RelativeLayout.LayoutParams
            p.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
            // Setting layoutParams again makes the view apply the new rule and lay itself out
            // again.
            date.layoutParams = p
        }
    }

    /**
     * Holds the views of the "how" row and sets up its horizontal position strip the same way the
     * fragment does.
     */
    internal class HowAttributes(view: View) : SmartRecyclerAttributes<DieseBusinessWrapper>(view) {
        private val wrappers = ArrayList<SmartRecyclerViewWrapper<*>>()
        private val condom: DieselistRadioButton
        private val orgasm: DieselistRadioButton
        private val duration: TextView
        private val linearLayoutManager: LinearLayoutManager
        private val positionRecyclerView: RecyclerView
        private val supportContent: TextView
        private val accessoriesContent: TextView
        private val foodContent: TextView
        private val costumeContent: TextView
        private val support: View
        private val accessories: View
        private val food: View
        private val costume: View
        private val supportIconFilter: View
        private val accessoriesIconFilter: View
        private val foodIconFilter: View
        private val costumeIconFilter: View
        private val extra: View

        init {
            condom = view.findViewById(R.id.condom_icon)
            orgasm = view.findViewById(R.id.orgasm_icon)
            duration = view.findViewById(R.id.duration_label)
            positionRecyclerView = view.findViewById(R.id.positions_recycler)
            positionRecyclerView.setHasFixedSize(true)
            supportContent = view.findViewById(R.id.support_content)
            accessoriesContent = view.findViewById(R.id.accessories_content)
            foodContent = view.findViewById(R.id.food_content)
            costumeContent = view.findViewById(R.id.costume_content)
            support = view.findViewById(R.id.support)
            accessories = view.findViewById(R.id.accessories)
            food = view.findViewById(R.id.food)
            costume = view.findViewById(R.id.costume)
            supportIconFilter = view.findViewById(R.id.support_icon_filter)
            accessoriesIconFilter = view.findViewById(R.id.accessories_icon_filter)
            foodIconFilter = view.findViewById(R.id.food_icon_filter)
            costumeIconFilter = view.findViewById(R.id.costume_icon_filter)

            // The layout manager uses the row's own context, taken from itemView, since no
            // activity is passed to the constructor.
            linearLayoutManager = CenterItemLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, positionRecyclerView)

            positionRecyclerView.layoutManager = linearLayoutManager
            positionRecyclerView.itemAnimator = DefaultItemAnimator()
            positionRecyclerView.isNestedScrollingEnabled = false
            extra = view.findViewById(R.id.extra)
        }

        public override fun update(activity: Activity?, businessObject: DieseBusinessWrapper?, isSelected: Boolean) {
        }

        // Hides the filter and opens the extras on click when there is at least one extra
        private fun handleExtraDialogFragment(activity: Activity, accessoriesExtras: ArrayList<Extras.Extra>, content: View, filter: View) {
            if (accessoriesExtras.size > 0) {
                filter.visibility = View.GONE
                (content.parent as ViewGroup).setOnClickListener(ExtraDialogClickListener(accessoriesExtras, activity))
            } else {
                filter.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Binds the info row: nationality, origin, age, physical features, zodiac and job, then sets
     * the separator and padding from whether any of them showed.
     */
    internal class InfoAttributes(private val view: View) : SmartRecyclerAttributes<DieseBusinessWrapper>(view) {

        private val nationality: View
        private val nationalityLabel: TextView
        private val nationalityIcon: ImageView
        private val type: View
        private val typeLabel: TextView
        private val age: View
        private val ageLabel: TextView
        private val features: View
        private val eyes: View
        private val hair: View
        private val boobs: View
        private val booty: View
        private val penis: View
        private val eyesIcon: DieselistRadioButton
        private val hairIcon: DieselistRadioButton
        private val boobsIcon: DieselistRadioButton
        private val bootyIcon: DieselistRadioButton
        private val penisIcon: DieselistRadioButton
        private val job: View
        private val jobLabel: TextView
        private val jobIcon: DieselistRadioButton
        private val zodiac: View
        private val zodiacLabel : TextView
        private val zodiacIcon : DieselistRadioButton
        private val separator: View
        private var zodiacTypes: Array<String>? = null

        init {
            nationality = view.findViewById(R.id.nationality)
            nationalityLabel = view.findViewById(R.id.nationality_label)
            nationalityIcon = view.findViewById(R.id.nationality_icon)
            type = view.findViewById(R.id.type)
            typeLabel = view.findViewById(R.id.type_label)
            age = view.findViewById(R.id.age)
            ageLabel = view.findViewById(R.id.age_label)
            features = view.findViewById(R.id.features)
            eyes = view.findViewById(R.id.eyes)
            hair = view.findViewById(R.id.hair)
            boobs = view.findViewById(R.id.boobs)
            booty = view.findViewById(R.id.booty)
            penis = view.findViewById(R.id.penis)
            eyesIcon = view.findViewById(R.id.eyes_icon)
            hairIcon = view.findViewById(R.id.hair_icon)
            boobsIcon = view.findViewById(R.id.boobs_icon)
            bootyIcon = view.findViewById(R.id.booty_icon)
            penisIcon = view.findViewById(R.id.penis_icon)
            job = view.findViewById(R.id.job)
            jobLabel = view.findViewById(R.id.job_label)
            jobIcon = view.findViewById(R.id.job_icon)
            zodiac = view.findViewById(R.id.zodiac)
            zodiacLabel  = view.findViewById(R.id.zodiac_label)
            zodiacIcon = view.findViewById(R.id.zodiac_icon)
            separator = view.findViewById(R.id.separator)
        }

        public override fun update(activity: Activity?, businessObject: DieseBusinessWrapper?, isSelected: Boolean) {

            /*
            NATIONALITY / TYPE
             */
            zodiacTypes = activity!!.resources.getStringArray(R.array.zodiacTypes)

            // Only nationality, origin, age, eyes, zodiac and job set this flag; sex, hair and
            // sizes alone do not.
            var shouldDisplayInfo = false
            if (businessObject!!.diese.nationality != null && !businessObject!!.diese.nationality!!.isEmpty()) {
                // The !! requires the nationality id to exist in the countries catalogue; an
                // unknown id throws here.
                this.nationalityLabel.text = ActionViewModel.getExtraFromId(businessObject.diese.nationality ?: "", businessObject.extras.countries)!!.label
                // From API 16 setBackground is used; older versions fall back to
                // setBackgroundDrawable with the same flag drawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    this.nationalityIcon.background = CountryPicker.getFlagDrawable(activity, businessObject!!.diese.nationality)
                } else {
                    this.nationalityIcon.setBackgroundDrawable(CountryPicker.getFlagDrawable(activity, businessObject!!.diese.nationality))
                }
                this.nationality.visibility = View.VISIBLE
                shouldDisplayInfo = true
            } else {
                nationality.visibility = View.GONE
            }
            if (businessObject.diese.origin != null && !businessObject!!.diese.origin!!.isEmpty()) {
                // Unlike nationality, an origin id missing from the catalogue gives a null label
                // instead of throwing.
                this.typeLabel.text = ActionViewModel.getExtraFromId(businessObject.diese.origin ?: "", businessObject.extras.origins)?.label
                this.type.visibility = View.VISIBLE
                shouldDisplayInfo = true
            } else {
                type.visibility = View.GONE
            }

            /*
            AGE
             */
            if (businessObject!!.diese.age != -1 && businessObject!!.diese.age != 0) {
                this.ageLabel.text = businessObject.diese.age.toString()
                this.age.visibility = View.VISIBLE
                shouldDisplayInfo = true
            } else {
                age.visibility = View.GONE
            }

            /*
            FEATURES
             */
            if (businessObject!!.diese.sex != null) {
                // Sex picks which of the boobs and penis rows is visible; a non-null size below
                // can show the other row again.
                when (businessObject!!.diese.sex) {
                    Diese.SexType.FEMALE -> {
                        boobs.visibility = View.VISIBLE
                        penis.visibility = View.GONE
                    }
                    Diese.SexType.MALE -> {
                        boobs.visibility = View.GONE
                        penis.visibility = View.VISIBLE
                    }
                }
            }
            // The whole features block depends on eyes: when eyes is null, the features row is
            // hidden and hair and sizes are not shown even if set.
            if (businessObject.diese.eyes != null) {
                eyes.visibility = View.VISIBLE
                shouldDisplayInfo = true
                // An eye colour without a branch leaves the previous drawable on the icon.
                when (businessObject.diese.eyes) {
                    Diese.EyesType.BLUE -> {
                        eyesIcon.setDrawableCenter(R.drawable.ic_eyes_blue)
                    }
                    Diese.EyesType.GREEN -> {
                        eyesIcon.setDrawableCenter(R.drawable.ic_eyes_green)
                    }
                    Diese.EyesType.BROWN -> {
                        eyesIcon.setDrawableCenter(R.drawable.ic_eyes_brown)
                    }
                }

                if (businessObject.diese.hair != null) {
                    hair.visibility = View.VISIBLE
                    when (businessObject.diese.hair) {
                        Diese.HairType.DARK -> {
                            hairIcon.setDrawableCenter(R.drawable.ic_hair_black)
                        }
                        Diese.HairType.LIGHT_BROWN -> {
                            hairIcon.setDrawableCenter(R.drawable.ic_hair_light_brown)
                        }
                        Diese.HairType.BROWN -> {
                            hairIcon.setDrawableCenter(R.drawable.ic_hair_brown)
                        }
                        Diese.HairType.BLOND -> {
                            hairIcon.setDrawableCenter(R.drawable.ic_hair_blond)
                        }
                        Diese.HairType.RED -> {
                            hairIcon.setDrawableCenter(R.drawable.ic_hair_red)
                        }
                    }
                }

                // Each size type uses the same five XS to XL labels, centred on the radio icon.
                if (businessObject.diese.penis != null) {
                    penis.visibility = View.VISIBLE
                    when (businessObject.diese.penis) {
                        Diese.PenisType.XS -> {
                            penisIcon.setTextCentered(activity.getString(R.string.AddFeatures_XS))
                        }
                        Diese.PenisType.S -> {
                            penisIcon.setTextCentered(activity.getString(R.string.AddFeatures_S))
                        }
                        Diese.PenisType.M -> {
                            penisIcon.setTextCentered(activity.getString(R.string.AddFeatures_M))
                        }
                        Diese.PenisType.L -> {
                            penisIcon.setTextCentered(activity.getString(R.string.AddFeatures_L))
                        }
                        Diese.PenisType.XL -> {
                            penisIcon.setTextCentered(activity.getString(R.string.AddFeatures_XL))
                        }
                    }
                }
                if (businessObject.diese.booty != null) {
                    booty.visibility = View.VISIBLE
                    when (businessObject.diese.booty) {
                        Diese.BootyType.XS -> {
                            bootyIcon.setTextCentered(activity.getString(R.string.AddFeatures_XS))
                        }
                        Diese.BootyType.S -> {
                            bootyIcon.setTextCentered(activity.getString(R.string.AddFeatures_S))
                        }
                        Diese.BootyType.M -> {
                            bootyIcon.setTextCentered(activity.getString(R.string.AddFeatures_M))
                        }
                        Diese.BootyType.L -> {
                            bootyIcon.setTextCentered(activity.getString(R.string.AddFeatures_L))
                        }
                        Diese.BootyType.XL -> {
                            bootyIcon.setTextCentered(activity.getString(R.string.AddFeatures_XL))
                        }
                    }
                }
                if (businessObject.diese.boobs != null) {
                    boobs.visibility = View.VISIBLE
                    when (businessObject.diese.boobs) {
                        Diese.BoobsType.XS -> {
                            boobsIcon.setTextCentered(activity.getString(R.string.AddFeatures_XS))
                        }
                        Diese.BoobsType.S -> {
                            boobsIcon.setTextCentered(activity.getString(R.string.AddFeatures_S))
                        }
                        Diese.BoobsType.M -> {
                            boobsIcon.setTextCentered(activity.getString(R.string.AddFeatures_M))
                        }
                        Diese.BoobsType.L -> {
                            boobsIcon.setTextCentered(activity.getString(R.string.AddFeatures_L))
                        }
                        Diese.BoobsType.XL -> {
                            boobsIcon.setTextCentered(activity.getString(R.string.AddFeatures_XL))
                        }
                    }
                }
            } else {
                features.visibility = View.GONE
            }

            /*
            ZODIAC
             */
            if (businessObject!!.diese.zodiac != null) {
                zodiac.visibility = View.VISIBLE
                // The drawable is looked up by the zodiac enum name in lower case, so resource
                // names must match that form.
                val drawable = DieselistApplication.getDrawableFromName(activity as Context, businessObject!!.diese.zodiac.toString().lowercase())
                zodiacIcon.setDrawableCenter(drawable)
                // The label is taken by enum ordinal, so the zodiacTypes array must follow enum
                // declaration order; the constant with ordinal 2 shows zodiacTypes[2].
                zodiacLabel.text = zodiacTypes!!.get(businessObject!!.diese.zodiac!!.ordinal)
                shouldDisplayInfo = true
            } else {
                zodiac.visibility = View.GONE
            }

            /*
            JOB
             */
            if (businessObject!!.diese.job != null) {
                job.visibility = View.VISIBLE
                jobIcon.setDrawableCenter(R.drawable.ic_job)
                // An unknown job id shows an empty label but keeps the row and the icon.
                this.jobLabel.text = ActionViewModel.getExtraFromId(businessObject.diese.job!!, businessObject.extras.jobs)?.label ?: ""
                shouldDisplayInfo = true
            } else {
                job.visibility = View.GONE
            }

            // When nothing informative showed, the separator is hidden.
            if (!shouldDisplayInfo) {
                separator.visibility = View.GONE
            } else {
                separator.visibility = View.VISIBLE
            }

            // Padding follows the separator: paddingDefault on all four sides when it shows, none
            // otherwise, so an empty row takes no space.
            if (separator.visibility == View.VISIBLE) {
                val padding = view.context.resources.getDimensionPixelSize(R.dimen.paddingDefault)
                view.setPadding(padding, padding, padding, padding)
            } else {
                view.setPadding(0, 0, 0, 0)
            }
        }
    }

    /**
     * Binds nothing; the dummy layouts need no data.
     */
    internal class DummyAttributes(view: View?) : SmartRecyclerAttributes<Void>(view) {
        public override fun update(activity: Activity?, businessObject: Void?, isSelected: Boolean) {
            // Nothing to do
        }
    }

    /**
     * Binds the appreciation row: expectation text, comment and separator.
     */
    internal class AppreciationAttributes(view: View) : SmartRecyclerAttributes<DieseBusinessWrapper>(view) {

        private val comment: View
        private val commentContent: TextView
        private val expectation: View
        private val expectationContent: TextView
        private val expectations: Array<String>
        private val separator: View

        init {
            expectation = view.findViewById(R.id.expectation)
            expectationContent = view.findViewById(R.id.expectation_content)
            // The expectation labels are read once per row; the stored expectation value indexes
            // this array.
            this.expectations = view.context.resources.getStringArray(R.array.expectation)
            comment = view.findViewById(R.id.comment)
            commentContent = view.findViewById(R.id.comment_content)
            separator = view.findViewById(R.id.separator)
        }

        public override fun update(activity: Activity?, businessObject: DieseBusinessWrapper?, isSelected: Boolean) {
            // -1 means no expectation; any other value must be a valid index, so expectation 2
            // shows expectations[2].
            if (businessObject!!.diese.expectation != -1) {
                expectationContent.text = expectations[businessObject!!.diese.expectation]
                expectation.visibility = View.VISIBLE
            } else {
                expectation.visibility = View.GONE
            }
            if (businessObject!!.diese.comment != null && !businessObject!!.diese.comment!!.isEmpty()) {
                // The comment is inserted into the Diese_style format string rather than shown
                // raw.
                commentContent.text = activity!!.getString(R.string.Diese_style, businessObject!!.diese.comment)
                comment.visibility = View.VISIBLE
            } else {
                comment.visibility = View.GONE
            }
            // With neither expectation nor comment, the separator is hidden and a 1 pixel top and
            // bottom padding is left; in both branches the row stays visible.
            if (businessObject!!.diese.expectation == -1 && (businessObject!!.diese.comment == null || businessObject!!.diese.comment!!.isEmpty())) {
                itemView.visibility = View.VISIBLE
                separator.visibility = View.GONE
                itemView.setPadding(0,1,0,1)
            } else {
                itemView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Filler row of view type 20 with no business object; the flag selects the confirm variant of
     * the layout.
     */
    class DummyWrappers(isConfirmLayout: Boolean) : SmartRecyclerViewWrapper<Void>(null, 20, if (isConfirmLayout) R.layout.dummy_layout_confirm else R.layout.dummy_layout) {

        public override fun extractNewViewAttributes(activity: Activity?, view: View, businessObject: Void?): Any {
            return DummyAttributes(view)
        }
    }

    /**
     * "How" row with view type 5; the fixed stable id 6 is the same whichever business object it
     * wraps.
     */
    class HowWrappers(businessObject: DieseBusinessWrapper ) : SmartRecyclerViewWrapper<DieseBusinessWrapper> (businessObject, 5, R.layout.diese_how ) {

        public override fun getId(businessObject: DieseBusinessWrapper?): Long {
            return 6
        }
        public override fun extractNewViewAttributes(activity: Activity?, view: View, businessObject: DieseBusinessWrapper?): Any {
            return HowAttributes(view)
        }
    }

    /**
     * Appreciation row with view type 13 and fixed stable id 7.
     */
    class AppreciationWrappers(businessObject: DieseBusinessWrapper) : SmartRecyclerViewWrapper<DieseBusinessWrapper>(businessObject, 13, R.layout.diese_appreciation) {

        public override fun getId(businessObject: DieseBusinessWrapper?): Long {
            return 7
        }

        public override fun extractNewViewAttributes(activity: Activity?, view: View, businessObject: DieseBusinessWrapper?): Any {
            return AppreciationAttributes(view)
        }
    }

    /**
     * Info row with view type 0; it does not override getId, so its stable id comes from
     * SmartRecyclerViewWrapper.
     */
    class InfoWrappers(businessObject: DieseBusinessWrapper) : SmartRecyclerViewWrapper<DieseBusinessWrapper>(businessObject, 0, R.layout.diese_info_item ) {

        public override fun extractNewViewAttributes(activity: Activity?, view: View, businessObject: DieseBusinessWrapper?): Any {
            return InfoAttributes(view)
        }
    }

    /**
     * Intent extra keys, broadcast action names and the map zoom level; ACTION_EXTRA is the key
     * read in onRetrieveDisplayObjects, and ZOOM is used by computeMap and MapAttributes.
     */
    companion object {
        val DIESER_EXTRA = "dieserExtra"
        val CONFIRMATION_EXTRA = "confirmationExtra"
        val DIESE_EXTRA = "dieseExtra"
        val DIESE_ID_EXTRA = "dieseIdExtra"
        val CONFIRM_COMMENT_ID_EXTRA = "confirmCommentExtra"
        val DIESE_COMMENT_ID_EXTRA = "dieseCommentIdExtra"
        val UPDATE_REMOVE_LIKE_DATA_ACTION = "updateRemoveLikeDataAction"
        val UPDATE_LIKE_CONFIRM_DATA_ACTION = "updateLikeConfirmDataAction"
        val UPDATE_ADD_LIKE_DATA_ACTION = "updateAddLikeDataAction"
        val UPDATE_DIESE_COMMENT_DATA_ACTION = "updateDieseCommentDataAction"
        val ZOOM : Int = 7
        const val ACTION_EXTRA = "actionExtra"
    }

    /**
     * Bundles what a row binding needs: the diese, its likes, the extras catalogue for id lookups
     * and a LayoutInflater.
     */
    class DieseBusinessWrapper(
        var diese: Diese,
        var likes: List<Like>,
        var extras: Extras,
        var inflater: LayoutInflater
    )
}
