/*
 * Shows the current user's badges in a grid grouped by category, with each badge drawn either
 * unlocked or locked. onRetrieveDisplayObjects reads the Dieser from the activity intent and sets
 * up the RecyclerView, its grid layout and the toolbar title. onRetrieveBusinessObjects loads the
 * known badges and records which of the user's badge ids match one. onFulfillDisplayObjects turns
 * those into an ordered list of label, badge and separator rows and hands it to a new adapter. The
 * code needs gridSpanCount and badgeUnlocked filled before onFulfillDisplayObjects runs. The
 * nested classes bind each badge cell and open a detail dialog when it is tapped.
 */
package com.evnerel.dieselist.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evnerel.dieselist.DieselistActivity
import com.evnerel.dieselist.DieselistApplication
import com.evnerel.dieselist.R
import com.evnerel.dieselist.adapter.SmartSelectorRecyclerAdapter
import com.evnerel.dieselist.viewmodel.ActionViewModel
import com.evnerel.dieselist.viewmodel.Dieser
import com.evnerel.dieselist.viewmodel.Extras
import com.evnerel.dieselist.ws.DieselistServices
import com.smartnsoft.droid4me.LifeCycle
import com.smartnsoft.droid4me.cache.Values
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations
import com.smartnsoft.recyclerview.SmartRecyclerAttributes
import com.smartnsoft.recyclerview.SmartRecyclerViewWrapper
import com.smartnsoft.recyclerview.SpanRecyclerViewWrapper

@ActivityAnnotations.FragmentAnnotation(
        layoutIdentifier = R.layout.badges_fragment,
        fragmentTitleIdentifier = R.string.Badges_title,
        homeAsBack = true
)
class BadgesFragment : DieselistFragment() {


    private var recyclerView: RecyclerView? = null
    private var layoutManager: GridLayoutManager? = null
    private var dieser: Dieser? = null
    /**
     * Ordered rows the adapter displays; onFulfillDisplayObjects and computePositionWrapper only
     * append to it.
     */
    private val wrappers: MutableList<SmartRecyclerViewWrapper<*>> =
            ArrayList<SmartRecyclerViewWrapper<*>>()
    /**
     * Read from resources in onRetrieveDisplayObjects; each badge takes a third of it, so 6
     * columns give a span of 2 and three badges per row.
     */
    private var gridSpanCount:Int = 0
    /**
     * Holds the full badge list so computePositionWrapper can filter it by category.
     */
    private val dummyActionViewModel = ActionViewModel()
    private var smartRecyclerAdapter: SmartSelectorRecyclerAdapter? = null
    private var badges: List<Extras.Extra>? = null
    /**
     * Ids of the user's badges that also appear in the loaded badge list; it decides the locked or
     * unlocked look of each cell.
     */
    private val badgeUnlocked: MutableList<String> = ArrayList()


    override fun onRetrieveDisplayObjects(view: View) {
        // The non-null cast throws if the activity or the "dieserExtra" value is missing.
        dieser = activity?.intent?.getSerializableExtra("dieserExtra") as Dieser
        recyclerView = view.findViewById(R.id.recyclerView) as RecyclerView
        recyclerView!!.setHasFixedSize(false)
        gridSpanCount = resources.getInteger(R.integer.Section_contents_grid_columns)
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        // Span sizes per row are set later in notifyView through a SpanSizeLookup.
        layoutManager = GridLayoutManager(activity, gridSpanCount)
        recyclerView!!.layoutManager = layoutManager

        toolbar = (activity as DieselistActivity).toolbar
        this.toolbar?.title = getString(R.string.Badges_title)
        toolbar?.setTitleTextColor(resources.getColor(android.R.color.white))
    }


    @Throws(LifeCycle.BusinessObjectUnavailableException::class)
    override fun onRetrieveBusinessObjects() {
        super.onRetrieveBusinessObjects()
        try {
            // Badges are fetched for the device's current locale; a cache failure is rethrown
            // below as BusinessObjectUnavailableException.
            badges = DieselistServices.getInstance().getExtras(resources.configuration.locale).badges
            // Copies the badge list into the view model that later grouping reads from.
            dummyActionViewModel.extraObjects = ArrayList(badges)
            // Keeps the dieser's badge ids that match a known badge
            dieser?.badges?.let { dieserBadges ->
                badges?.let { knownBadges ->
                    for (badge in dieserBadges) {
                        // Compares each user badge id with every known badge, so an id is kept
                        // only when some known badge has the same id.
                        for (extra in knownBadges) {
                            if (extra.id == badge)
                                badgeUnlocked.add(badge)
                        }
                    }
                }
            }
        } catch (exception: Values.CacheException) {
            throw LifeCycle.BusinessObjectUnavailableException(exception)
        }
    }


    /**
     * Builds nine category sections in a fixed order, with a separator between consecutive
     * sections and none after the last.
     */
    override fun onFulfillDisplayObjects() {
        computePositionWrapper(Extras.ExtraType.BADGE_FIRST_TIME, getString(R.string.Badges_first_time))
        wrappers.add(AddPositionFragment.SeparatorWrappers(false))
        computePositionWrapper(Extras.ExtraType.BADGE_PLACE, getString(R.string.Badges_place))
        wrappers.add(AddPositionFragment.SeparatorWrappers(false))
        computePositionWrapper(Extras.ExtraType.BADGE_SUPPORT, getString(R.string.Badges_support))
        wrappers.add(AddPositionFragment.SeparatorWrappers(false))
        computePositionWrapper(Extras.ExtraType.BADGE_DIESER_TRAVEL, getString(R.string.Badges_travel))
        wrappers.add(AddPositionFragment.SeparatorWrappers(false))
        computePositionWrapper(Extras.ExtraType.BADGE_FEATURES, getString(R.string.Badges_features))
        wrappers.add(AddPositionFragment.SeparatorWrappers(false))
        computePositionWrapper(Extras.ExtraType.BADGE_DIESER_PERIOD, getString(R.string.Badges_period))
        wrappers.add(AddPositionFragment.SeparatorWrappers(false))
        computePositionWrapper(Extras.ExtraType.BADGE_POSITION, getString(R.string.Badges_position))
        wrappers.add(AddPositionFragment.SeparatorWrappers(false))
        computePositionWrapper(Extras.ExtraType.BADGE_DIESE, getString(R.string.Badges_level))
        wrappers.add(AddPositionFragment.SeparatorWrappers(false))
        computePositionWrapper(Extras.ExtraType.BADGE_STABILITY, getString(R.string.Badges_stability))
        this.notifyView()
    }


    /**
     * Appends a title row for the category, then one row per badge of that type with its unlocked
     * flag taken from badgeUnlocked.
     */
    private fun computePositionWrapper(type: Extras.ExtraType, categoryTitle: String) {
        wrappers.add(AddPositionFragment.LabelSectionWrappers(AddPositionFragment.LabelSectionBusinessWrapper(categoryTitle, false)))
        val objects = ActionViewModel.getExtrasFromType(type, dummyActionViewModel.extraObjects)
        for (extra in objects) {
            // Each badge spans a third of the grid columns
            wrappers.add(BadgeWrappers(BadgeBusinessWrapper(extra, badgeUnlocked.contains(extra.id)), gridSpanCount / 3))
        }
    }


    /**
     * Creates a fresh adapter over the whole wrappers list and attaches it to the RecyclerView.
     */
    protected fun notifyView() {
        smartRecyclerAdapter = SmartSelectorRecyclerAdapter(activity, inflater, true)
        smartRecyclerAdapter!!.wrappers = wrappers
        recyclerView?.adapter = smartRecyclerAdapter
        // Lets each row choose its own width in the grid, so badge rows use their third of the
        // columns while other rows use whatever span their wrapper reports.
        layoutManager?.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Falls back to a span of 0 when no adapter exists yet.
                return if (smartRecyclerAdapter != null) smartRecyclerAdapter!!.getSpanSizeForPosition(position) else 0
            }
        }
        smartRecyclerAdapter!!.notifyDataSetChanged()
    }

    /**
     * Binds a BadgeBusinessWrapper to the badge_grid_item layout with the span size given by
     * computePositionWrapper.
     */
    class BadgeWrappers(businessObject: BadgeBusinessWrapper, spanSize: Int) : SpanRecyclerViewWrapper<BadgeBusinessWrapper>(businessObject, 1, R.layout.badge_grid_item, spanSize) {
        override fun extractNewViewAttributes(activity: Activity, view: View, businessObject: BadgeBusinessWrapper): Any {
            return BadgeAttributes(view)
        }

    }

    internal class BadgeAttributes(view: View) : SmartRecyclerAttributes<BadgeBusinessWrapper>(view) {

        private val image: ImageView
        private val description: TextView

        init {
            image = view.findViewById(R.id.image) as ImageView
            description = view.findViewById(R.id.description) as TextView
        }

        /**
         * Unlocked badges show the image that DieselistApplication resolves from the badge id;
         * locked ones share one locked background.
         */
        override fun update(activity: Activity, businessObject: BadgeBusinessWrapper, isSelected: Boolean) {
            if (businessObject.isUnlocked) {
                image.setImageResource(DieselistApplication.getBadgeImageResources(activity as Context, businessObject.extra.id))
            } else {
                image.setImageResource(R.drawable.badge_background_locked)
            }
            // The listener is set again on each bind, so a recycled cell always opens the dialog
            // for the badge it currently shows.
            image.setOnClickListener {
                var dialogFragment: ExtraDialogFragment = ExtraDialogFragment()
                var bundle: Bundle = Bundle()
                // The dialog receives the badge and its unlocked flag under the keys "extra_extra"
                // and "isUnlocked".
                bundle.putSerializable("extra_extra", businessObject.extra)
                bundle.putBoolean("isUnlocked", businessObject.isUnlocked)
                dialogFragment.arguments = bundle
                // Shown through the activity's framework fragment manager, not a support one.
                dialogFragment.show(activity.getFragmentManager(), "ExtraDialogFragment")
            }
            description.text = businessObject.extra.label
        }
    }

    /**
     * Pairs a badge with whether the current user has unlocked it.
     */
    class BadgeBusinessWrapper(var extra: com.evnerel.dieselist.viewmodel.Extras.Extra, var isUnlocked: Boolean)

}
