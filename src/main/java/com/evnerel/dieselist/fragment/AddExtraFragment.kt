/*
 * Lets the user pick extras of four kinds for an action and returns the combined choice to the
 * calling activity. The action in the launching intent fills four selection lists, one per kind,
 * and the catalogue of available extras comes from the services layer. Tapping a row opens a
 * multi-choice dialog for support, accessories and food, or a single-choice picker for costume.
 * Each one rewrites its kind's selection list and the row's summary text. The validate toolbar
 * button merges the four lists into one result extra and finishes the activity, and the fulfill
 * step needs both the bound views and the loaded objects.
 */
package com.evnerel.dieselist.fragment

import android.app.Activity
import android.content.Intent
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.evnerel.dieselist.DieselistActivity
import com.evnerel.dieselist.DieselistApplication
import com.evnerel.dieselist.R
import com.evnerel.dieselist.viewmodel.ActionViewModel
import com.evnerel.dieselist.viewmodel.Extras
import com.evnerel.dieselist.widget.placepicker.ExtraPicker
import com.evnerel.dieselist.widget.placepicker.PlacePickerListener
import com.evnerel.dieselist.ws.DieselistServices
import com.smartnsoft.droid4me.LifeCycle
import com.smartnsoft.droid4me.cache.Values
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations

@ActivityAnnotations.FragmentAnnotation(fragmentTitleIdentifier = R.string.applicationName, layoutIdentifier = R.layout.add_extra_fragment, homeAsBack = true)
class AddExtraFragment : DieselistFragment(), View.OnClickListener {

    /**
     * Action read from the launching intent; its extra objects fill the four selection lists, and
     * it is null when the intent has no such extra.
     */
    private var actionViewModel: ActionViewModel? = null
    /**
     * Catalogue of selectable extras per kind; while it or a kind's list is null, tapping the
     * support, accessories or food row does nothing.
     */
    private var extras: Extras? = null
    /**
     * Kept as a field so the selection listener can dismiss the same picker it was attached to.
     */
    private var extraPicker: ExtraPicker? = null

    private var support: View? = null
    private var accessories: View? = null
    private var food: View? = null
    private var costume: View? = null

    private var supportContent: TextView? = null
    private var accessoriesContent: TextView? = null
    private var foodContent: TextView? = null
    private var costumeContent: TextView? = null

    private var supportLabel: TextView? = null
    private var foodLabel: TextView? = null

    /**
     * Current choices per kind, changed in place by the dialogs and the costume picker; validation
     * joins them in the order accessories, food, support, costume.
     */
    private val selectedSupport = ArrayList<Extras.Extra>()
    private val selectedFood = ArrayList<Extras.Extra>()
    private val selectedAccessories = ArrayList<Extras.Extra>()
    private val selectedCostume = ArrayList<Extras.Extra>()

    /**
     * Result list sent back under the "extraObject" key when the user validates.
     */
    private val newExtras = ArrayList<Extras.Extra>()

    override fun onRetrieveDisplayObjects(view: View) {

        supportContent = view.findViewById(R.id.support_content) as TextView
        accessoriesContent = view.findViewById(R.id.accessories_content) as TextView
        foodContent = view.findViewById(R.id.food_content) as TextView
        costumeContent = view.findViewById(R.id.costume_content) as TextView

        // One movement method is shared by all four summaries so a long comma-joined label scrolls
        // inside its view.
        val scrollingMovementMethod = ScrollingMovementMethod()

        supportContent?.movementMethod = scrollingMovementMethod
        accessoriesContent?.movementMethod = scrollingMovementMethod
        foodContent?.movementMethod = scrollingMovementMethod
        costumeContent?.movementMethod = scrollingMovementMethod

        support = view.findViewById(R.id.support)
        supportLabel = view.findViewById(R.id.support_label) as TextView?
        foodLabel = view.findViewById(R.id.food_label) as TextView?
        accessories = view.findViewById(R.id.accessories)
        food = view.findViewById(R.id.food)
        costume = view.findViewById(R.id.costume)

        support?.setOnClickListener(this)
        accessories?.setOnClickListener(this)
        food?.setOnClickListener(this)
        costume?.setOnClickListener(this)

        supportLabel?.setTypeface(DieselistApplication.getTypefaceManager().getTypeface(context, DieselistApplication.Typefaces.chatteaMaman))

        // The cast requires the host to be a DieselistActivity; the click listener for the
        // inflated validate item is attached later, in onFulfillDisplayObjects.
        toolbar = (activity as DieselistActivity).toolbar
        toolbar?.setTitle(getString(R.string.Diese_addExtra))
        context?.let {
            toolbar?.setTitleTextColor(ContextCompat.getColor(it, android.R.color.white))
        }
        toolbar?.inflateMenu(R.menu.validate_menu)
    }

    override fun onRetrieveBusinessObjects() {
        super.onRetrieveBusinessObjects()
        // Key must match the one the caller uses when it starts this screen.
        actionViewModel = activity?.intent?.getSerializableExtra("actionExtra") as ActionViewModel?
        try {
            extras = DieselistServices.getInstance().getExtras(this.resources.configuration.locale)
        } catch (exception: Values.CacheException) {
            // A cache failure is rethrown as the lifecycle's unavailable exception, so the screen
            // never runs on a partial catalogue.
            throw LifeCycle.BusinessObjectUnavailableException(exception)
        }
    }

    override fun onFulfillDisplayObjects() {
        requireView().findViewById<TextView>(R.id.supportIcon)?.text = DieselistApplication.getEmojiCompat("\uD83D\uDECF\uFE0F")
        requireView().findViewById<TextView>(R.id.accessoriesIcon)?.text = DieselistApplication.getEmojiCompat("\u26D3\uFE0F")
        requireView().findViewById<TextView>(R.id.foodIcon)?.text = DieselistApplication.getEmojiCompat("\uD83C\uDF82")
        requireView().findViewById<TextView>(R.id.costumeIcon)?.text = DieselistApplication.getEmojiCompat("\uD83C\uDF85")

        // Preselects what the action already holds, split by kind; the summaries below are then
        // built from these lists.
        selectedAccessories.addAll(ActionViewModel.getExtrasFromType(Extras.ExtraType.ACCESSORIES, actionViewModel?.extraObjects))
        selectedFood.addAll(ActionViewModel.getExtrasFromType(Extras.ExtraType.FOOD, actionViewModel?.extraObjects))
        selectedSupport.addAll(ActionViewModel.getExtrasFromType(Extras.ExtraType.SUPPORT, actionViewModel?.extraObjects))
        selectedCostume.addAll(ActionViewModel.getExtrasFromType(Extras.ExtraType.COSTUME, actionViewModel?.extraObjects))

        computeLabelExtra(accessoriesContent, selectedAccessories)
        computeLabelExtra(supportContent, selectedSupport)
        computeLabelExtra(foodContent, selectedFood)
        computeLabelExtra(costumeContent, selectedCostume)

        // Validation sends the four current lists as one list and closes the activity; a cancelled
        // dialog or picker leaves its list unchanged.
        toolbar?.findViewById<View>(fr.evnerel.dieselist.R.id.validate)?.setOnClickListener { v ->
            newExtras.addAll(selectedAccessories)
            newExtras.addAll(selectedFood)
            newExtras.addAll(selectedSupport)
            newExtras.addAll(selectedCostume)
            activity?.setResult(Activity.RESULT_OK, Intent().putExtra("extraObject", newExtras))
            activity?.finish()
        }
    }

    override fun onClick(v: View) {
        if (support === v) {
            extras?.support?.let {
                computeExtraDialogPicker(activity, getString(R.string.AddExtra_support), supportContent, it, selectedSupport, null)
            }
        } else if (accessories === v) {
            extras?.accessories?.let {
                computeExtraDialogPicker(activity, getString(R.string.AddExtra_accessories), accessoriesContent, it, selectedAccessories, null)
            }
        } else if (food === v) {
            extras?.food?.let {
                computeExtraDialogPicker(activity, getString(R.string.AddExtra_food), foodContent, it, selectedFood, null)
            }
        } else if (costume === v) {
            // Costume is single-choice: each tap builds a new picker, and a selection replaces the
            // list with that one extra.
            extraPicker = ExtraPicker.newInstance(getString(R.string.AddExtra_costume), extras?.costume)
            extraPicker?.setListener(object : PlacePickerListener {
                override fun onSelectPlace(place: Extras.Extra) {
                    selectedCostume.clear()
                    selectedCostume.add(place)
                    costumeContent?.text = place.label
                    costumeContent?.visibility = View.VISIBLE
                    extraPicker?.dismiss()
                }
            })

            activity?.supportFragmentManager?.let {
                extraPicker?.show(it, "COSTUME_PICKER")
            }
        }
    }

    companion object {

        /**
         * Shows a checklist of every extra in the catalogue, with current selections checked, and
         * writes the result back into selectedExtras only when the user confirms.
         */
        fun computeExtraDialogPicker(activity: Activity?, title: String, extraLabel: TextView?, extras: List<Extras.Extra>, selectedExtras: ArrayList<Extras.Extra>, runnable: Runnable?) {
            val nbValues = extras.size
            val items = BooleanArray(nbValues)
            val labels = arrayOfNulls<CharSequence>(nbValues)
            for (i in 0 until nbValues) {
                labels[i] = extras[i].label
            }
            // Matching is by id, not by reference; for example, catalogue ids [1, 2, 3] with
            // selection [3] give checks [false, false, true].
            for (i in 0 until nbValues) {
                for (j in selectedExtras.indices) {
                    if ((selectedExtras[j]).id == extras[i].id) {
                        items[i] = true
                        break
                    }
                }
            }
            // With no activity, no dialog appears and the selection stays as it was.
            if (activity != null) {
                var dialog: AlertDialog? = null
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(title)
                // The dialog updates the "items" array itself when an entry is toggled
                dialog = builder.setMultiChoiceItems(labels, items) { _, _, _ -> }
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            selectedExtras.clear()
                            // OK rebuilds the list in catalogue order, not in tap order; for
                            // example, checking id 1 while id 3 is already checked gives [1, 3].
                            // Cancel only dismisses, so the list keeps its earlier content.
                            for (i in 0 until nbValues) {
                                if (items[i]) {
                                    selectedExtras.add(extras[i])
                                }
                            }
                            computeLabelExtra(extraLabel, selectedExtras)
                            // Runs after the label is refreshed; every call in this class passes
                            // null.
                            runnable?.run()
                        }
                        .setNegativeButton(android.R.string.cancel) { _, _ -> dialog?.dismiss() }
                        .create()
                dialog?.show()
            }
        }

        /**
         * Joins the labels with ", " and no trailing separator; for example, [Cake, Wine] gives
         * "Cake, Wine", and one extra gives just its label.
         */
        fun computeLabelExtra(extraLabel: TextView?, selectedExtras: ArrayList<Extras.Extra>) {
            val builder = StringBuilder()
            var i = 0
            for (extra in selectedExtras) {
                builder.append(extra.label)
                if (i < selectedExtras.size - 1) {
                    builder.append(", ")
                }
                i++
            }
            if (selectedExtras.size > 0) {
                extraLabel?.text = builder.toString()
                extraLabel?.visibility = View.VISIBLE
            } else {
                // An empty selection hides the view and leaves its old text in place.
                extraLabel?.visibility = View.GONE
            }
        }
    }
}
