/*
 * Lets the user edit physical features and a job on a Diese object that the host activity passes
 * in its intent under "actionExtra", then hands the edited object back. onRetrieveDisplayObjects
 * binds the views and click listeners, and onRetrieveBusinessObjects loads the localized jobs
 * list. onFulfillDisplayObjects reads the Diese, fills in defaults, shows only the groups that
 * match its sex, checks the radio buttons from its values and attaches listeners that write each
 * change back into that same instance. The done button and the toolbar validate item both return
 * it with RESULT_OK and finish the activity.
 */
package com.evnerel.dieselist.fragment

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.evnerel.dieselist.DieselistActivity
import com.evnerel.dieselist.DieselistApplication
import com.evnerel.dieselist.R
import com.evnerel.dieselist.viewmodel.ActionViewModel
import com.evnerel.dieselist.viewmodel.Diese
import com.evnerel.dieselist.viewmodel.Diese.BoobsType
import com.evnerel.dieselist.viewmodel.Diese.BootyType
import com.evnerel.dieselist.viewmodel.Diese.EyesType
import com.evnerel.dieselist.viewmodel.Diese.HairType
import com.evnerel.dieselist.viewmodel.Diese.PenisType
import com.evnerel.dieselist.viewmodel.Diese.SexType
import com.evnerel.dieselist.viewmodel.Extras
import com.evnerel.dieselist.widget.placepicker.ExtraPicker
import com.evnerel.dieselist.widget.placepicker.PlacePickerListener
import com.evnerel.dieselist.ws.DieselistServices
import com.smartnsoft.droid4me.LifeCycle
import com.smartnsoft.droid4me.cache.Values
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations

import me.grantland.widget.AutofitTextView

/**
 * The droid4me annotation supplies the layout this fragment inflates and its title resource, and
 * asks for the home button to act as back.
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.add_features_fragment, fragmentTitleIdentifier = R.string.applicationName, homeAsBack = true)
class AddFeaturesFragment : DieselistFragment(), View.OnClickListener {

    /**
     * View references are assigned in onRetrieveDisplayObjects, after construction, so they are
     * nullable and reached with safe calls.
     */
    private var eyesRadioGroup: RadioGroup? = null
    private var hairRadioGroup: RadioGroup? = null
    private var boobsRadioGroup: RadioGroup? = null
    private var bootyRadioGroup: RadioGroup? = null
    private var penisRadioGroup: RadioGroup? = null
    private var penisLabel: TextView? = null
    private var boobsLabel: TextView? = null
    private var done: Button? = null
    private var zodiac: Button? = null
    private var job: Button? = null

    /**
     * Jobs for the device locale, filled by onRetrieveBusinessObjects; they label the job button
     * and feed the job picker.
     */
    private var jobsList: List<Extras.Extra>? = null
    private var zodiacTypes: Array<String>? = null
    private val jobChoice = -1
    private var zodiacChoice = -1

    /**
     * The single instance every radio listener and the job picker mutate, and the one put into the
     * result intent.
     */
    private var diese: Diese? = null

    override fun onRetrieveDisplayObjects(view: View) {
        eyesRadioGroup = view.findViewById(R.id.eyesadioGroup) as RadioGroup
        hairRadioGroup = view.findViewById(R.id.hairRadioGroup) as RadioGroup
        boobsRadioGroup = view.findViewById(R.id.boobsRadioGroup) as RadioGroup
        bootyRadioGroup = view.findViewById(R.id.bootyRadioGroup) as RadioGroup
        penisRadioGroup = view.findViewById(R.id.penisRadioGroup) as RadioGroup
        // The label is cast to AutofitTextView but kept as a TextView, and it takes a typeface
        // from the application's typeface manager.
        penisLabel = view.findViewById(R.id.penisLabel) as AutofitTextView
        penisLabel?.setTypeface(DieselistApplication.getTypefaceManager().getTypeface(activity, DieselistApplication.Typefaces.chatteaMaman))
        boobsLabel = view.findViewById(R.id.boobsLabel) as TextView

        done = view.findViewById(R.id.done) as Button
        zodiac = view.findViewById(R.id.zodiac) as Button
        job = view.findViewById(R.id.job) as Button

        // One listener serves all three buttons; onClick tells them apart by reference identity.
        done?.setOnClickListener(this)
        zodiac?.setOnClickListener(this)
        job?.setOnClickListener(this)

        zodiacTypes = view.context.resources.getStringArray(R.array.zodiacTypes)
    }

    @Throws(LifeCycle.BusinessObjectUnavailableException::class)
    override fun onRetrieveBusinessObjects() {
        super.onRetrieveBusinessObjects()

        // A cache failure is rethrown as the BusinessObjectUnavailableException this method
        // declares, so the lifecycle sees missing data rather than a raw cache error.
        try {
            // Extras are requested for the configuration locale, and only the jobs part is kept.
            jobsList = DieselistServices.getInstance().getExtras(resources.configuration.locale).jobs
        } catch (exception: Values.CacheException) {
            throw LifeCycle.BusinessObjectUnavailableException(exception)
        }
    }

    override fun onFulfillDisplayObjects() {
        // The same "actionExtra" key is used when returning the result, and the later diese!!
        // accesses rely on this extra being present.
        diese = activity?.intent?.getSerializableExtra("actionExtra") as Diese

        // The host activity must be a DieselistActivity, because the toolbar is taken from it.
        toolbar = (activity as DieselistActivity).toolbar

        toolbar?.setTitle(getString(R.string.AddDiese_addFeatures))
        val context = context
        if (context != null) {
            toolbar?.setTitleTextColor(ContextCompat.getColor(context, android.R.color.white))
        }
        toolbar?.inflateMenu(R.menu.validate_menu)

        // Penis views show only for MALE and boobs views only for FEMALE, so a null or other sex
        // hides both. For example, FEMALE gives penis GONE and boobs VISIBLE.
        penisLabel?.visibility = if (diese?.sex == SexType.MALE) View.VISIBLE else View.GONE;
        penisRadioGroup?.visibility = if (diese?.sex == SexType.MALE) View.VISIBLE else View.GONE;

        boobsLabel?.visibility = if (diese?.sex == SexType.FEMALE) View.VISIBLE else View.GONE;
        boobsRadioGroup?.visibility = if (diese?.sex == SexType.FEMALE) View.VISIBLE else View.GONE;

        val item = toolbar?.findViewById<View>(fr.evnerel.dieselist.R.id.validate)
        // This does the same as the done button: it sets RESULT_OK with diese under "actionExtra",
        // then finishes.
        item?.setOnClickListener({
            if (activity != null) {
                activity!!.setResult(Activity.RESULT_OK, Intent().putExtra("actionExtra", diese))
            }
            if (activity != null) {
                activity!!.finish()
            }
        })

        // Defaults are set before the radio sync so each visible group starts with a checked
        // button. For a MALE Diese with nothing set, this gives eyes BLUE, hair BROWN, penis M and
        // booty M, while boobs stays null. Any sex other than MALE, including null, gets boobs M
        // instead.
        if (diese!!.eyes == null) {
            diese!!.eyes = EyesType.BLUE
        }
        if (diese!!.hair == null) {
            diese!!.hair = HairType.BROWN
        }
        if (diese!!.sex == SexType.MALE) {
            if (diese!!.penis == null) {
                diese!!.penis = PenisType.M
            }

        } else {
            if (diese!!.boobs == null) {
                diese!!.boobs = BoobsType.M
            }
        }
        if (diese!!.booty == null) {
            diese!!.booty = BootyType.M
        }

        // Each group is checked before its listener is attached, so the initial sync does not call
        // back into the listener.
        if (diese!!.eyes != null) {
            val eyesType = diese!!.eyes
            when (eyesType) {
                EyesType.BLUE -> eyesRadioGroup?.check(R.id.blueEyes)
                EyesType.BROWN -> eyesRadioGroup?.check(R.id.brownEyes)
                EyesType.GREEN -> eyesRadioGroup?.check(R.id.greenEyes)
            }
        }

        // Ids not listed in the when are ignored, which leaves the stored value unchanged.
        eyesRadioGroup?.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.blueEyes -> diese?.eyes = EyesType.BLUE
                R.id.brownEyes -> diese?.eyes = EyesType.BROWN
                R.id.greenEyes -> diese?.eyes = EyesType.GREEN
            }
        }

        if (diese!!.hair != null) {
            val hairType = diese!!.hair
            when (hairType) {
                HairType.BLOND -> hairRadioGroup?.check(R.id.blonde)
                HairType.BROWN -> hairRadioGroup?.check(R.id.brown)
                HairType.LIGHT_BROWN -> hairRadioGroup?.check(R.id.lightBrown)
                HairType.DARK -> hairRadioGroup?.check(R.id.dark)
                HairType.RED -> hairRadioGroup?.check(R.id.red)
            }
        }

        hairRadioGroup?.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.blonde -> diese?.hair = HairType.BLOND
                R.id.brown -> diese?.hair = HairType.BROWN
                R.id.lightBrown -> diese?.hair = HairType.LIGHT_BROWN
                R.id.dark -> diese?.hair = HairType.DARK
                R.id.red -> diese?.hair = HairType.RED
            }
        }

        // For a MALE Diese, boobs may still be null here, so no button is checked; the group is
        // hidden anyway.
        if (diese!!.boobs != null) {
            val boobsType = diese!!.boobs
            when (boobsType) {
                BoobsType.XS -> boobsRadioGroup?.check(R.id.xSmallboobs)
                BoobsType.S -> boobsRadioGroup?.check(R.id.smallboobs)
                BoobsType.M -> boobsRadioGroup?.check(R.id.mediumboobs)
                BoobsType.L -> boobsRadioGroup?.check(R.id.largeboobs)
                BoobsType.XL -> boobsRadioGroup?.check(R.id.xLargeboobs)
            }
        }

        boobsRadioGroup?.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.xSmallboobs -> diese?.boobs = BoobsType.XS
                R.id.smallboobs -> diese?.boobs = BoobsType.S
                R.id.mediumboobs -> diese?.boobs = BoobsType.M
                R.id.largeboobs -> diese?.boobs = BoobsType.L
                R.id.xLargeboobs -> diese?.boobs = BoobsType.XL
            }
        }

        if (diese!!.booty != null) {
            val bootyType = diese!!.booty
            when (bootyType) {
                BootyType.XS -> bootyRadioGroup?.check(R.id.xSmallbooty)
                BootyType.S -> bootyRadioGroup?.check(R.id.smallbooty)
                BootyType.M -> bootyRadioGroup?.check(R.id.mediumbooty)
                BootyType.L -> bootyRadioGroup?.check(R.id.largebooty)
                BootyType.XL -> bootyRadioGroup?.check(R.id.xLargebooty)
            }
        }

        bootyRadioGroup?.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.xSmallbooty -> diese?.booty = BootyType.XS
                R.id.smallbooty -> diese?.booty = BootyType.S
                R.id.mediumbooty -> diese?.booty = BootyType.M
                R.id.largebooty -> diese?.booty = BootyType.L
                R.id.xLargebooty -> diese?.booty = BootyType.XL
            }
        }

        // Penis is left null for a non-MALE Diese unless it was already set, so this check is
        // skipped in that case.
        if (diese!!.penis != null) {
            val penisType = diese!!.penis
            when (penisType) {
                PenisType.XS -> penisRadioGroup?.check(R.id.xSmallPenis)
                PenisType.S -> penisRadioGroup?.check(R.id.smallPenis)
                PenisType.M -> penisRadioGroup?.check(R.id.mediumPenis)
                PenisType.L -> penisRadioGroup?.check(R.id.largePenis)
                PenisType.XL -> penisRadioGroup?.check(R.id.xLargePenis)
            }
        }

        penisRadioGroup?.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.xSmallPenis -> diese?.penis = PenisType.XS
                R.id.smallPenis -> diese?.penis = PenisType.S
                R.id.mediumPenis -> diese?.penis = PenisType.M
                R.id.largePenis -> diese?.penis = PenisType.L
                R.id.xLargePenis -> diese?.penis = PenisType.XL
            }
        }

        // Only the job id is stored, so the label is found by looking up that id in jobsList. When
        // no entry matches, the lookup yields null and the button shows no text.
        if (diese!!.job != null) {
            if (job != null) {
                job!!.text = ActionViewModel.getExtraFromId(diese!!.job ?: "", jobsList)?.label
            }
        }
    }

    /**
     * The comparisons use === against the stored button references, so only these three views are
     * matched.
     */
    override fun onClick(view: View) {
        if (view === done) {
            if (activity != null) {
                activity!!.setResult(Activity.RESULT_OK, Intent().putExtra("actionExtra", diese))
            }
            if (activity != null) {
                activity!!.finish()
            }
        } else if (view === zodiac) {
        } else if (view === job) {
            // The picker lists jobsList under a localized title. A selection writes the label to
            // the button and the id to diese, then closes the picker.
            val jobPicker : ExtraPicker = ExtraPicker.newInstance(getString(R.string.AddFeatures_job), jobsList)
            jobPicker.setListener(object : PlacePickerListener {
                override fun onSelectPlace(extra: Extras.Extra) {
                    job?.text = extra.label
                    diese?.job = extra.id
                    jobPicker.dismiss()
                }
            })
            // The picker goes through the activity's support fragment manager with the tag
            // "JOB_PICKER".
            jobPicker.show(activity?.supportFragmentManager, "JOB_PICKER")
        }
    }

}
