/*
 * Lets the user choose a place type and sends the chosen extras back to the activity that opened
 * this screen. The view callback binds the rows, labels and toolbar. The business callback loads
 * the extras catalog for the device locale and reads an ActionViewModel from the host intent. The
 * fulfil callback uses both to style the rows, show or hide the online and dating rows, and seed
 * the home selection. A click opens either a single-choice ExtraPicker or, for home, a
 * multi-choice dialog. A completed choice sets RESULT_OK with an "extras" list and finishes the
 * activity.
 */
package com.evnerel.dieselist.fragment

import android.app.Activity
import android.content.Intent
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import com.evnerel.dieselist.DieselistActivity
import com.evnerel.dieselist.DieselistApplication
import com.evnerel.dieselist.R
import com.evnerel.dieselist.messaging.message.messageItem.action.ActionViewHolder
import com.evnerel.dieselist.viewmodel.ActionViewModel
import com.evnerel.dieselist.viewmodel.Extras
import com.evnerel.dieselist.widget.DieseTextView
import com.evnerel.dieselist.widget.placepicker.ExtraPicker
import com.evnerel.dieselist.widget.placepicker.PlacePickerListener
import com.evnerel.dieselist.ws.DieselistServices
import com.smartnsoft.droid4me.LifeCycle
import com.smartnsoft.droid4me.cache.Values
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations

import me.grantland.widget.AutofitTextView

/**
 * The annotation supplies the layout, the toolbar title resource and up-as-back navigation, so no
 * view is inflated by hand here.
 */
@ActivityAnnotations.FragmentAnnotation(fragmentTitleIdentifier = R.string.applicationName, homeAsBack = true,
        layoutIdentifier = R.layout.add_placetype_fragment)
/**
 * Implementing View.OnClickListener lets the one onClick serve all seven rows, which it tells
 * apart by comparing view references.
 */
class AddPlaceTypeFragment : DieselistFragment(), View.OnClickListener
{

    companion object
    {

        val DIESE_EXTRA = "dieseExtra"

    }

    // Read from the host intent and null when the intent carries none. Its action decides whether
    // the online and dating rows appear, and its extraObjects seed the home selection.
    private var actionViewModel: ActionViewModel? = null

    // The seven clickable rows, registered in onRetrieveDisplayObjects and matched by identity in
    // onClick.
    private var online: View? = null
    private var dating: View? = null
    private var home: View? = null
    private var building: View? = null
    private var publicPlace: View? = null
    private var transport: View? = null
    private var incredible: View? = null

    private var datingSeparator: View? = null
    private var onlineSeparator: View? = null

    private var onlineLabel: DieseTextView? = null
    private var datingLabel: DieseTextView? = null
    private var homeLabel: DieseTextView? = null
    private var buildingLabel: DieseTextView? = null
    // Unlike the other labels, this one is an AutofitTextView so its text can shrink to fit;
    // setSizeToFit is called on it in onFulfillDisplayObjects.
    private var placeLabel: AutofitTextView? = null
    private var transportLabel: DieseTextView? = null
    private var incredibleLabel: DieseTextView? = null

    // Summary text for the home extras already chosen; it is visible only while selectedHomeExtras
    // is non-empty.
    private var homeContent: TextView? = null

    // Catalog of extras grouped by category, null until onRetrieveBusinessObjects succeeds; each
    // click passes one of its category lists to a picker.
    private var extras: Extras? = null

    // Shared by three steps: onFulfillDisplayObjects seeds it, the home dialog receives it and
    // checks it afterwards, and the building, public place, transport and incredible callbacks
    // clear it.
    private var selectedHomeExtras: ArrayList<Extras.Extra> = ArrayList()
    // Holds the most recently created picker; the callbacks dismiss through this field, so they
    // act on whichever picker was assigned last.
    private var extraPicker: ExtraPicker? = null

    override fun onRetrieveDisplayObjects(view: View)
    {
        online = view.findViewById(R.id.online)
        dating = view.findViewById(R.id.dating)
        home = view.findViewById(R.id.home)
        building = view.findViewById(R.id.building)
        publicPlace = view.findViewById(R.id.public_place)
        transport = view.findViewById(R.id.transport)
        incredible = view.findViewById(R.id.incredible)

        datingSeparator = view.findViewById(R.id.datingSeparator)
        onlineSeparator = view.findViewById(R.id.onlineSeparator)
        onlineLabel = view.findViewById(R.id.onlineLabel)
        datingLabel = view.findViewById(R.id.datingLabel)
        homeLabel = view.findViewById(R.id.homeLabel)
        buildingLabel = view.findViewById(R.id.buildingLabel)
        placeLabel = view.findViewById(R.id.placeLabel)
        transportLabel = view.findViewById(R.id.transportLabel)
        incredibleLabel = view.findViewById(R.id.incredibleLabel)

        // The hard cast means the layout must contain home_content as a TextView; without it this
        // line throws instead of leaving the field null.
        homeContent = view.findViewById<View>(R.id.home_content) as TextView

        online?.setOnClickListener(this)
        dating?.setOnClickListener(this)
        home?.setOnClickListener(this)
        building?.setOnClickListener(this)
        publicPlace?.setOnClickListener(this)
        transport?.setOnClickListener(this)
        incredible?.setOnClickListener(this)

        // The host must be a DieselistActivity, otherwise this cast throws; its toolbar gets this
        // screen's title in white.
        toolbar = (activity as DieselistActivity).toolbar
        toolbar?.title = getString(R.string.AddDiese_addPlace)
        toolbar?.setTitleTextColor(resources.getColor(android.R.color.white))

    }

    // Fetches the extras for the current configuration locale. A cache failure is rethrown as
    // BusinessObjectUnavailableException, so the lifecycle reports the failure rather than
    // carrying on with null extras.
    override fun onRetrieveBusinessObjects()
    {
        super.onRetrieveBusinessObjects()

        try
        {
            extras = DieselistServices.getInstance()
                    .getExtras(resources.configuration.locale)
        }
        catch (exception: Values.CacheException)
        {
            throw LifeCycle.BusinessObjectUnavailableException(exception)
        }

        val intent = activity?.intent

        // A missing "actionExtra" gives null, which later hides the online and dating rows; a
        // value of another type makes the cast throw.
        actionViewModel = intent?.getSerializableExtra("actionExtra") as ActionViewModel?

    }

    override fun onFulfillDisplayObjects()
    {
        // view!! throws if the fragment has no view yet, while the safe call skips a missing icon
        // id. Each escaped emoji string goes through getEmojiCompat before display.
        view!!.findViewById<TextView>(R.id.onlineIcon)?.text =
            DieselistApplication.getEmojiCompat("\ud83c\udf10")
        view!!.findViewById<TextView>(R.id.datingIcon)?.text =
            DieselistApplication.getEmojiCompat("\ud83d\udcf1")
        view!!.findViewById<TextView>(R.id.homeIcon)?.text =
            DieselistApplication.getEmojiCompat("\ud83c\udfe1")
        view!!.findViewById<TextView>(R.id.buildingIcon)?.text =
            DieselistApplication.getEmojiCompat("\ud83c\udfe2")
        view!!.findViewById<TextView>(R.id.publicPlaceIcon)?.text =
            DieselistApplication.getEmojiCompat("\ud83c\udfde\ufe0f")
        view!!.findViewById<TextView>(R.id.transportIcon)?.text =
            DieselistApplication.getEmojiCompat("\ud83d\ude8c")
        view!!.findViewById<TextView>(R.id.incredibleIcon)?.text =
            DieselistApplication.getEmojiCompat("\ud83d\ude80")

        // Every section label gets the same chatteaMaman typeface from the shared typeface
        // manager.
        onlineLabel?.typeface = DieselistApplication.getTypefaceManager().getTypeface(context,
                DieselistApplication.Typefaces.chatteaMaman)
        datingLabel?.typeface = DieselistApplication.getTypefaceManager().getTypeface(context,
                DieselistApplication.Typefaces.chatteaMaman)
        homeLabel?.typeface = DieselistApplication.getTypefaceManager().getTypeface(context,
                DieselistApplication.Typefaces.chatteaMaman)
        buildingLabel?.typeface = DieselistApplication.getTypefaceManager().getTypeface(context,
                DieselistApplication.Typefaces.chatteaMaman)
        placeLabel?.typeface = DieselistApplication.getTypefaceManager().getTypeface(context,
                DieselistApplication.Typefaces.chatteaMaman)
        placeLabel?.setSizeToFit()
        transportLabel?.typeface = DieselistApplication.getTypefaceManager().getTypeface(context,
                DieselistApplication.Typefaces.chatteaMaman)
        incredibleLabel?.typeface = DieselistApplication.getTypefaceManager().getTypeface(context,
                DieselistApplication.Typefaces.chatteaMaman)

        // The online and dating rows appear only for the Crush, FolderOpenning and FolderArchived
        // actions. When actionViewModel is null, every comparison is false and the else branch
        // hides them.
        if (actionViewModel?.action == ActionViewHolder.ActionType.Crush.value
                || actionViewModel?.action == ActionViewHolder.ActionType.FolderOpenning.value
                || actionViewModel?.action == ActionViewHolder.ActionType.FolderArchived.value)
        {
            online?.visibility = View.VISIBLE
            dating?.visibility = View.VISIBLE

            // Only the dating separator is shown here; onlineSeparator keeps whatever visibility
            // the layout gives it.
            datingSeparator?.visibility = View.VISIBLE

            // getDimension returns pixels, so COMPLEX_UNIT_PX applies the dimension without
            // scaling it a second time.
            onlineLabel?.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.AddDiese_label_section_small_size_chatte_a_maman))
            datingLabel?.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.AddDiese_label_section_small_size_chatte_a_maman))
            homeLabel?.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.AddDiese_label_section_small_size_chatte_a_maman))
            buildingLabel?.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.AddDiese_label_section_small_size_chatte_a_maman))
            placeLabel?.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.AddDiese_label_section_small_size_chatte_a_maman))
            transportLabel?.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.AddDiese_label_section_small_size_chatte_a_maman))
            incredibleLabel?.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.AddDiese_label_section_small_size_chatte_a_maman))
        }
        else
        {
            // Hiding both rows with their separators leaves only the five general place types.
            online?.visibility = View.GONE
            dating?.visibility = View.GONE

            datingSeparator?.visibility = View.GONE
            onlineSeparator?.visibility = View.GONE
        }

        // Adds the HOME-type extras found in the action's extraObjects, or whatever
        // getExtrasFromType returns for null when there is no action, to the running selection.
        selectedHomeExtras.addAll(ActionViewModel.getExtrasFromType(Extras.ExtraType.HOME, actionViewModel?.extraObjects))
        if (!selectedHomeExtras.isEmpty())
        {
            homeContent?.visibility = View.VISIBLE
            // AddExtraFragment builds the summary text from the whole selected list.
            AddExtraFragment.computeLabelExtra(homeContent, selectedHomeExtras)
        }
        else
        {
            homeContent?.visibility = View.GONE
        }

    }

    // Each branch except home builds a fresh ExtraPicker titled with the row's string and fed that
    // row's category from extras.
    override fun onClick(view: View)
    {
        when
        {
            online == view -> {
                extraPicker = ExtraPicker.newInstance(getString(R.string.AddPlaceType_online), extras?.online)
                extraPicker?.setListener(object : PlacePickerListener
                {
                    // A single choice ends the screen: the one extra, which may be null, is
                    // wrapped in a list so every branch returns the same "extras" shape. Picking
                    // one online extra gives a list of size 1.
                    override fun onSelectPlace(extra: Extras.Extra?)
                    {
                        // ArrayList is Serializable, so putExtra stores the list through its
                        // Serializable overload.
                        val extraList: java.util.ArrayList<Extras.Extra?> = java.util.ArrayList()
                        extraList.add(extra)
                        activity?.setResult(Activity.RESULT_OK, Intent().putExtra("extras", extraList))
                        extraPicker?.dismiss()
                        activity?.finish()
                    }

                })
                // The picker is shown in the activity's support fragment manager under a string
                // tag.
                extraPicker?.show(activity?.supportFragmentManager, "INCREDIBLE_PICKER")
            }
            dating == view -> {
                extraPicker = ExtraPicker.newInstance(getString(R.string.AddPlaceType_dating), extras?.dating)
                extraPicker?.setListener(object : PlacePickerListener
                {
                    override fun onSelectPlace(extra: Extras.Extra?)
                    {
                        val extraList: java.util.ArrayList<Extras.Extra?> = java.util.ArrayList()
                        extraList.add(extra)
                        activity?.setResult(Activity.RESULT_OK, Intent().putExtra("extras", extraList))
                        extraPicker?.dismiss()
                        activity?.finish()
                    }

                })
                extraPicker?.show(activity?.supportFragmentManager, "INCREDIBLE_PICKER")
            }
            // Home is the only multi-choice branch, and nothing opens when extras or its home list
            // is null.
            home == view -> {
                // Home allows several extras to be picked through a dedicated dialog
                extras?.home?.let { homes ->
                    AddExtraFragment.computeExtraDialogPicker(activity, getString(R.string.AddPlaceType_home),
                            homeContent, homes, selectedHomeExtras, Runnable {
                            // A non-empty selection returns the whole list, for example three
                            // extras, and finishes. An empty one only hides the summary, so the
                            // user stays on this screen.
                            if (!selectedHomeExtras.isEmpty())
                            {
                                homeContent?.visibility = View.VISIBLE
                                activity?.setResult(Activity.RESULT_OK, Intent().putExtra("extras", selectedHomeExtras))
                                extraPicker?.dismiss()
                                activity?.finish()
                            } else {
                                homeContent?.visibility = View.GONE
                                extraPicker?.dismiss()
                            }
                    })
                }
            }
            // Building returns a single extra, the same way as online.
            building == view -> {
                extraPicker = ExtraPicker.newInstance(getString(R.string.AddPlaceType_building), extras?.building)
                extraPicker?.setListener(object : PlacePickerListener
                {
                    override fun onSelectPlace(extra: Extras.Extra?)
                    {
                        // The stored home selection is cleared before a single non-home extra is
                        // returned, so no earlier home choices stay in this fragment's state. The
                        // public place, transport and incredible branches do the same.
                        selectedHomeExtras.clear()
                        val extraList: java.util.ArrayList<Extras.Extra?> = java.util.ArrayList()
                        extraList.add(extra)
                        activity?.setResult(Activity.RESULT_OK, Intent().putExtra("extras", extraList))
                        extraPicker?.dismiss()
                        activity?.finish()
                    }

                })
                // Building, public place and transport use their own dialog tags; incredible
                // shares its tag with the online and dating pickers.
                extraPicker?.show(activity?.supportFragmentManager, "BUILDING_PICKER")
            }
            publicPlace == view -> {
                extraPicker = ExtraPicker.newInstance(getString(R.string.AddPlaceType_publicPlace), extras?.publicPlace)
                extraPicker?.setListener(object : PlacePickerListener
                {
                    override fun onSelectPlace(extra: Extras.Extra?)
                    {
                        selectedHomeExtras.clear()
                        val extraList: java.util.ArrayList<Extras.Extra?> = java.util.ArrayList()
                        extraList.add(extra)
                        activity?.setResult(Activity.RESULT_OK, Intent().putExtra("extras", extraList))
                        extraPicker?.dismiss()
                        activity?.finish()
                    }

                })
                extraPicker?.show(activity?.supportFragmentManager, "PUBLIC_PICKER")
            }
            // Transport follows the building pattern with the transport category.
            transport == view -> {
                extraPicker = ExtraPicker.newInstance(getString(R.string.AddPlaceType_transport), extras?.transport)
                extraPicker?.setListener(object : PlacePickerListener
                {
                    override fun onSelectPlace(extra: Extras.Extra?)
                    {
                        selectedHomeExtras.clear()
                        val extraList: java.util.ArrayList<Extras.Extra?> = java.util.ArrayList()
                        extraList.add(extra)
                        activity?.setResult(Activity.RESULT_OK, Intent().putExtra("extras", extraList))
                        extraPicker?.dismiss()
                        activity?.finish()
                    }

                })
                extraPicker?.show(activity?.supportFragmentManager, "TRANSPORT_PICKER")
            }
            // The incredible branch also clears the home selection and returns one extra.
            incredible == view -> {
                extraPicker = ExtraPicker.newInstance(getString(R.string.AddPlaceType_incredible), extras?.incredible)
                extraPicker?.setListener(object : PlacePickerListener
                {
                    override fun onSelectPlace(extra: Extras.Extra?)
                    {
                        selectedHomeExtras.clear()
                        val extraList: java.util.ArrayList<Extras.Extra?> = java.util.ArrayList()
                        extraList.add(extra)
                        activity?.setResult(Activity.RESULT_OK, Intent().putExtra("extras", extraList))
                        extraPicker?.dismiss()
                        activity?.finish()
                    }

                })
                extraPicker?.show(activity?.supportFragmentManager, "INCREDIBLE_PICKER")
            }
        }
    }

}
