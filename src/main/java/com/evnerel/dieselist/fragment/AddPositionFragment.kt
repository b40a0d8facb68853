/*
 * Shows a grid of selectable positions grouped into four type sections and returns the ticked ones
 * to the calling activity when the user validates. onRetrieveDisplayObjects prepares the grid and
 * toolbar, onRetrieveBusinessObjects loads the position catalog and preselects those already held
 * by the incoming ActionViewModel, and onFulfillDisplayObjects builds the wrappers and adapter
 * from that state. Ticking a checkbox in PositionAttributes sends a local SELECT_POSITION
 * broadcast, which the listener from getBroadcastListener turns into a toggle of both the
 * adapter's selection and positionSelected. positionSelected is the shared selection list that the
 * validate button hands back as "extraObject".
 */
package com.evnerel.dieselist.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evnerel.dieselist.DieselistActivity
import com.evnerel.dieselist.DieselistApplication
import com.evnerel.dieselist.R
import com.evnerel.dieselist.adapter.SmartSelectorRecyclerAdapter
import com.evnerel.dieselist.viewmodel.ActionViewModel
import com.evnerel.dieselist.viewmodel.Extras
import com.evnerel.dieselist.viewmodel.Extras.Extra
import com.evnerel.dieselist.viewmodel.Extras.ExtraType
import com.evnerel.dieselist.widget.DieselistCheckBox
import com.evnerel.dieselist.ws.DieselistServices
import com.smartnsoft.droid4me.LifeCycle
import com.smartnsoft.droid4me.app.AppPublics
import com.smartnsoft.droid4me.cache.Values
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations
import com.smartnsoft.droid4me.support.v4.content.LocalBroadcastManager
import com.smartnsoft.recyclerview.SmartRecyclerAttributes
import com.smartnsoft.recyclerview.SmartRecyclerViewWrapper
import com.smartnsoft.recyclerview.SpanRecyclerViewWrapper

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.add_position_fragment, fragmentTitleIdentifier = R.string.AddDiese_AddPosition, homeAsBack = true) class AddPositionFragment : DieselistFragment(), AppPublics.BroadcastListenerProvider {

  /**
   * Current selection: filled with catalog instances during loading, toggled on each broadcast,
   * and sent back as the activity result.
   */
  private val positionSelected = ArrayList<Extras.Extra>()

  private var actionViewModel: ActionViewModel? = null

  private var positions: List<Extras.Extra>? = null

  private var recyclerView: RecyclerView? = null

  private var smartRecyclerAdapter: SmartSelectorRecyclerAdapter? = null

  /**
   * Column count read from resources; each position cell spans a third of it, so 12 columns give 4
   * spans per cell and three cells per row.
   */
  private var gridSpanCount: Int = 0

  private var layoutManager: GridLayoutManager? = null

  private val wrappers = ArrayList<SmartRecyclerViewWrapper<*>>()
  /**
   * All [Extras.Extra] it is possible to use in this fragment
   */
  private val extraObjects = ArrayList<Extras.Extra>()

  /**
   * Will be notified on the choice of a position to ADD
   */
  override fun getBroadcastListener(): AppPublics.BroadcastListener {
    return object : AppPublics.BroadcastListener {
      override fun getIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction(SELECT_POSITION)
        return intentFilter
      }

      override fun onReceive(intent: Intent) {
        if (SELECT_POSITION == intent.action) {
          val extra = intent.getSerializableExtra("businessObject") as Extras.Extra
          // Derives the adapter item id the same way PositionWrappers.getId does, so the toggle
          // reaches the row that sent the broadcast.
          val l = System.identityHashCode(extra.id).toLong()
          // The toggle is applied on every broadcast, whatever the new checked state, so it stays
          // in step only if each broadcast means one real change.
          smartRecyclerAdapter?.toggleItemSelectedState(l)
          // Membership is flipped rather than set, matching the toggle above.
          if (positionSelected.contains(extra)) {
            positionSelected.remove(extra)
          } else {
            positionSelected.add(extra)
          }
        }
      }
    }

  }

  override fun onRetrieveDisplayObjects(view: View) {
    // Null when the launching intent carries no "actionExtra"; the value is only used to preselect
    // positions.
    actionViewModel = activity?.intent?.getSerializableExtra("actionExtra") as ActionViewModel?
    recyclerView = view.findViewById<View>(R.id.recyclerView) as RecyclerView
    recyclerView?.setHasFixedSize(false)
    gridSpanCount = resources.getInteger(R.integer.Section_contents_grid_columns)
    recyclerView?.itemAnimator = DefaultItemAnimator()
    layoutManager = GridLayoutManager(activity, gridSpanCount)
    recyclerView?.layoutManager = layoutManager
    // Throws a ClassCastException unless the host activity is a DieselistActivity.
    toolbar = (activity as DieselistActivity).toolbar
    toolbar?.title = getString(R.string.AddDiese_AddPosition)
    context?.let { toolbar?.setTitleTextColor(ContextCompat.getColor(it, android.R.color.white)) }
    // Adds the menu item whose R.id.validate view gets its click handler in
    // onFulfillDisplayObjects.
    toolbar?.inflateMenu(R.menu.validate_menu)
  }

  @Throws(LifeCycle.BusinessObjectUnavailableException::class)
  override fun onRetrieveBusinessObjects() {
    super.onRetrieveBusinessObjects()
    try {
      // Catalog is fetched for the current locale; a CacheException from this block is rethrown
      // below as BusinessObjectUnavailableException.
      positions = DieselistServices.getInstance().getExtras(resources.configuration.locale).positions
      positions?.let { extraObjects.addAll(it) }
      // For each position already in the view model, the catalog entries with the same id are
      // added, so the selection holds the same instances later checked with contains when building
      // cells.
      ActionViewModel.getExtraFromRawType(Extras.ExtraRawType.POSITION, actionViewModel?.extraObjects)
          .forEach { positionSelected.addAll(extraObjects.filter { te -> it.id == te.id }) }
    } catch (e: Values.CacheException) {
      throw LifeCycle.BusinessObjectUnavailableException(e)
    }
  }

  override fun onFulfillDisplayObjects() {
    toolbar?.findViewById<View>(R.id.validate)?.setOnClickListener {
      // The whole selection list goes back in one extra, then the activity closes.
      activity?.setResult(Activity.RESULT_OK, Intent().putExtra("extraObject", positionSelected))
      activity?.finish()
    }
    // Without a catalog no sections are built and the adapter is created over whatever wrappers
    // exist.
    if (positions != null) {
      // Sections appear in a fixed order (preliminary, classic, special, hard), with a separator
      // between each pair and none after the last.
      computePositionWrapper(ExtraType.PRELIMINARY, getString(R.string.AddPosition_preliminary))
      wrappers.add(SeparatorWrappers(true))
      computePositionWrapper(ExtraType.CLASSIC, getString(R.string.AddPosition_classic))
      wrappers.add(SeparatorWrappers(true))
      computePositionWrapper(ExtraType.SPECIAL, getString(R.string.AddPosition_special))
      wrappers.add(SeparatorWrappers(true))
      computePositionWrapper(ExtraType.HARD, getString(R.string.AddPosition_hard))
    }
    notifyView()


    // Marks the preselected items in the freshly created adapter, using the same id derivation as
    // PositionWrappers.getId.
    positionSelected.forEach {
      smartRecyclerAdapter?.toggleItemSelectedState(System.identityHashCode(it.id).toLong())
    }
    smartRecyclerAdapter?.notifyDataSetChanged()
  }

  /**
   * Create WrapperObject with [title] and list of [Extras.Extra]
   * @param type [ExtraType]
   * @param title
   */
  private fun computePositionWrapper(type: ExtraType, title: String) {
    // Each section starts with its title row, followed by one cell per catalog entry of that type.
    val wrapper = LabelSectionWrappers(LabelSectionBusinessWrapper(title, true))
    wrappers.add(wrapper)
    ActionViewModel.getExtrasFromType(type, extraObjects).forEach {
      // The cell starts checked when its extra is already selected; enabled and light are always
      // true here.
      wrappers.add(PositionWrappers(ExtraWrapper(it, positionSelected.contains(it), true, true), gridSpanCount / 3))
    }

  }

  private fun notifyView() {
    // A new adapter is built over the accumulated wrapper list and attached to the grid.
    smartRecyclerAdapter = SmartSelectorRecyclerAdapter(activity as Activity?, inflater, true)
    smartRecyclerAdapter?.setWrappers(wrappers)
    recyclerView?.adapter = smartRecyclerAdapter
    layoutManager?.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
      // Row widths come from each wrapper's span size; 0 is returned while no adapter exists.
      override fun getSpanSize(position: Int): Int = smartRecyclerAdapter?.getSpanSizeForPosition(position) ?: 0
    }
    smartRecyclerAdapter?.notifyDataSetChanged()
  }

  /**
   * Separator line between extras type
   */
  private class SeparatorAttributes(view: View) : SmartRecyclerAttributes<Boolean>(view) {
    private val separator: View = view.findViewById(R.id.separator)

    override fun update(activity: Activity, businessObject: Boolean?, isSelected: Boolean) {
      // A true business object picks the accent color, any other value the grey one; this fragment
      // only ever passes true.
      val color = if (businessObject == true) R.color.separator_color else R.color.separator_grey
      separator.setBackgroundColor(ContextCompat.getColor(activity as Context, color))
    }
  }

  //LABEL SECTION
  /**
   * Business object for a label section
   */
  class LabelSectionBusinessWrapper(val title: String, val isLight: Boolean)

  /**
   * [SmartRecyclerAttributes] for label
   */
  private class LabelSectionAttributes(view: View) : SmartRecyclerAttributes<LabelSectionBusinessWrapper>(view) {

    private val label: TextView = view.findViewById<View>(R.id.label) as TextView

    override fun update(activity: Activity, businessObject: LabelSectionBusinessWrapper, isSelected: Boolean) {
      label.text = businessObject.title
      // Light titles are white, others black, so they contrast with the background they are drawn
      // on.
      val color = if (businessObject.isLight) android.R.color.white else R.color.regular_black
      label.setTextColor(ContextCompat.getColor(activity as Context, color))
    }
  }

  /**
   * [com.smartnsoft.recyclerview.SmartRecyclerViewWrapper] for [LabelSectionBusinessWrapper]
   */
  class LabelSectionWrappers(businessObject: AddPositionFragment.LabelSectionBusinessWrapper) : SpanRecyclerViewWrapper<LabelSectionBusinessWrapper>(businessObject, 2, R.layout.add_position_label_category_item, 12) {

    override fun extractNewViewAttributes(activity: Activity, view: View, businessObject: LabelSectionBusinessWrapper): Any {
      return LabelSectionAttributes(view)
    }
  }

  /**
   * [SmartRecyclerViewWrapper] for separator
   */
  class SeparatorWrappers(isLight: Boolean) : SpanRecyclerViewWrapper<Boolean>(isLight, 12, R.layout.separator_item, 12) {
    /**
     * Each separator row gets its own holder that only recolors the line.
     */
    override fun extractNewViewAttributes(activity: Activity, view: View, businessObject: Boolean?): Any {
      return SeparatorAttributes(view)
    }

  }

  /**
   * Represent the position
   */
  internal class PositionAttributes(view: View) : SmartRecyclerAttributes<ExtraWrapper>(view) {

    private val position: DieselistCheckBox = view.findViewById<View>(R.id.image) as DieselistCheckBox
    private val description: TextView = view.findViewById<View>(R.id.description) as TextView
    /**
     * The item layout's root must be a LinearLayout, because the cast would fail otherwise.
     */
    private val view: LinearLayout = view as LinearLayout

    override fun update(activity: Activity, businessObject: ExtraWrapper, isSelected: Boolean) {
      position.setDrawableCenter(DieselistApplication.getPositionImageResources(activity, businessObject.extra.id))
      description.text = businessObject.extra.label
      // Extra margins are set only for light items, by rewriting the existing RecyclerView layout
      // params in place.
      if (businessObject.isLight) {
        val layoutParams = view.layoutParams as RecyclerView.LayoutParams
        val margin = activity.resources.getDimensionPixelSize(R.dimen.dimen10dip)
        layoutParams.setMargins(margin, margin, margin, margin)
        view.layoutParams = layoutParams
      }

      val color = if (businessObject.isLight) android.R.color.white else R.color.regular_black
      description.setTextColor(ContextCompat.getColor(activity as Context, color))

      // Each position type gets its own checkbox background; other types keep the current
      // drawable.
      when (businessObject.extra.type) {
        ExtraType.PRELIMINARY -> position.setButtonDrawable(R.drawable.position_foreplay_background)
        ExtraType.CLASSIC -> position.setButtonDrawable(R.drawable.position_classic_background)
        ExtraType.SPECIAL -> position.setButtonDrawable(R.drawable.position_special_background)
        ExtraType.HARD -> position.setButtonDrawable(R.drawable.position_hard_background)
        else -> {
        }
      }
      // The listener is removed first so that setting the checked state while binding does not
      // broadcast a selection change.
      position.setOnCheckedChangeListener(null)
      position.isChecked = businessObject.isSelected
      position.isEnabled = businessObject.isEnabled
      // Only user changes reach here; the broadcast updates the fragment's selection, and the
      // wrapper records the state so a rebind shows it.
      position.setOnCheckedChangeListener { _, isChecked ->
        val intent = Intent(SELECT_POSITION)
        intent.putExtra("businessObject", businessObject.extra)
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
        businessObject.isSelected = isChecked
      }

    }
  }

  class PositionWrappers(businessObject: ExtraWrapper, spanSize: Int) : SpanRecyclerViewWrapper<ExtraWrapper>(businessObject, 1, R.layout.adddiese_position_grid_item, spanSize) {
    /**
     * Stable id taken from the extra id's identity hash; the fragment toggles selection with this
     * same value.
     */
    override fun getId(businessObject: ExtraWrapper): Long {
      return System.identityHashCode(businessObject.extra.id).toLong()
    }

    override fun extractNewViewAttributes(activity: Activity, view: View, businessObject: ExtraWrapper): Any {
      return PositionAttributes(view)
    }
  }

  /**
   * isSelected is mutable so the checkbox listener can keep it in line with what the user ticked.
   */
  class ExtraWrapper(var extra: Extra, var isSelected: Boolean, var isEnabled: Boolean, var isLight: Boolean)

  companion object {

    /**
     * Action used both by the cells that send the broadcast and by the fragment's intent filter.
     */
    const val SELECT_POSITION = "selectPosition"
  }
}
