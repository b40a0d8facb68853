/*
 * Collects a folder's sex, first name and nickname, either for a new folder or to edit one passed
 * in through the host activity's intent. onFulfillDisplayObjects reads the intent extras, fills
 * the form in edit mode, and wires the two sex toggles and the validate button. Validation needs a
 * sex and a non-blank nickname. An edited folder is saved through FirebaseController, which then
 * broadcasts a Folder token and goes back. A new folder is not saved here: it gets a timestamp and
 * emoji and goes to AddActionActivity together with the action view model.
 */
package com.evnerel.dieselist.fragment

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.os.Vibrator
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.Checkable
import android.widget.EditText
import android.widget.RadioGroup

import com.evnerel.dieselist.AddActionActivity
import com.evnerel.dieselist.AddFolderActivity
import com.evnerel.dieselist.DieselistApplication
import com.evnerel.dieselist.R
import com.evnerel.dieselist.firebase.FirebaseController
import com.evnerel.dieselist.messaging.message.messageItem.action.ActionViewHolder
import com.evnerel.dieselist.viewmodel.ActionViewModel
import com.evnerel.dieselist.viewmodel.Diese
import com.evnerel.dieselist.viewmodel.FolderViewModel
import com.evnerel.dieselist.widget.CheckableRelativeLayout
import com.evnerel.dieselist.ws.DieselistServices
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations

import rx.Subscriber

@ActivityAnnotations.FragmentAnnotation(
        fragmentTitleIdentifier = R.string.FolderPicker_new_folder,
        layoutIdentifier = R.layout.add_folder_fragment,
        homeAsBack = true)
class AddFolderFragment : DieselistFragment() {
    /**
     * Comes from the "folderExtra" intent extra, or is a fresh FolderViewModel when that extra is
     * absent; the toggles and the validate button write into it.
     */
    private var folderViewModel: FolderViewModel? = null
    private var actionViewModel: ActionViewModel? = null
    private var action: ActionViewHolder.ActionType? = null
    /**
     * True only when a folder arrived through the intent; the validate button then updates that
     * folder instead of moving on to AddActionActivity.
     */
    private var isEditMode = false
    /**
     * The folder's sex when the screen opened, so the emoji is redrawn only if the user changes
     * sex.
     */
    private var oldSex: String? = null

    override fun onFulfillDisplayObjects() {
        folderViewModel = activity?.intent?.getSerializableExtra("folderExtra") as FolderViewModel?
        actionViewModel = activity?.intent?.getSerializableExtra("actionExtra") as ActionViewModel?
        action = activity?.intent?.getSerializableExtra("actionTypeExtra") as ActionViewHolder.ActionType?
        if (actionViewModel == null && action != null) {
            actionViewModel = ActionViewModel()
            action?.run {
                value?.let { actionViewModel?.action = it }
            }
        }
        if (folderViewModel == null) {
            folderViewModel = FolderViewModel()
        } else {
            (activity as AddFolderActivity).toolbar.title = getString(R.string.Menu_Edit)
            isEditMode = true
            oldSex = folderViewModel?.sex
            // The toggles are checked here, before their listeners are attached below, so loading
            // the saved sex does not run those listeners.
            folderViewModel?.sex.let {
                if (it == Diese.SexType.MALE.name) {
                    requireView().findViewById<CheckableRelativeLayout>(R.id.male).isChecked = true
                } else if (it == Diese.SexType.FEMALE.name) {
                    requireView().findViewById<CheckableRelativeLayout>(R.id.female).isChecked = true
                }
            }
            folderViewModel?.firstname?.let {
                requireView().findViewById<EditText>(R.id.firstname).setText(it)
            }
            folderViewModel?.nickname?.let {
                requireView().findViewById<EditText>(R.id.nickname).setText(it)
            }
        }
        requireView().findViewById<CheckableRelativeLayout>(R.id.male)!!.let {
            // The two toggles act as one choice: checking male unchecks female and records MALE in
            // the folder, and the female listener mirrors this.
            it.setOnCheckedChangeListener(object : CheckableRelativeLayout.OnCheckedChangeListener {
                override fun onCheckedChanged(checkable: Checkable?, isChecked: Boolean) {
                    requireView().findViewById<CheckableRelativeLayout>(R.id.female)!!.isChecked = false
                    folderViewModel?.sex = Diese.SexType.MALE.name
                }
            })
        }
        requireView().findViewById<CheckableRelativeLayout>(R.id.female)!!.let {
            it.setOnCheckedChangeListener(object : CheckableRelativeLayout.OnCheckedChangeListener {
                override fun onCheckedChanged(checkable: Checkable?, isChecked: Boolean) {
                    requireView().findViewById<CheckableRelativeLayout>(R.id.male)!!.isChecked = false
                    folderViewModel?.sex = Diese.SexType.FEMALE.name
                }
            })
        }
        requireView().findViewById<Button>(R.id.validate).setOnClickListener {
            // Both fields are trimmed first, so a nickname of only spaces counts as empty and
            // fails validation.
            if (!TextUtils.isEmpty(folderViewModel?.sex) && !TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.nickname).text.trim())) {
                folderViewModel?.apply {
                    firstname = requireView().findViewById<EditText>(R.id.firstname).text.trim().toString()
                }
                folderViewModel?.apply {
                    nickname = requireView().findViewById<EditText>(R.id.nickname).text.trim().toString()
                }
                if (isEditMode) {
                    // The emoji is picked from the sex, so it is redrawn only when the sex differs
                    // from oldSex.
                    if (oldSex != folderViewModel?.sex) {
                        folderViewModel?.apply {
                            emoji = FirebaseController.getRandomEmoji(folderViewModel?.sex)
                        }
                    }
                    FirebaseController.updateFolder(folderViewModel)
                            .subscribe(object : Subscriber<Boolean>() {
                                override fun onError(e: Throwable?) {
                                }

                                // After the update emits, a Folder token broadcast lets other
                                // folder views refresh, and the screen closes.
                                override fun onNext(isUpdated: Boolean?) {
                                    DieselistApplication
                                            .getTokenKeeper()
                                            .broadcast(DieselistServices.TokenKind.Folder)
                                    activity?.onBackPressed()
                                }

                                override fun onCompleted() {
                                }

                            })
                } else {
                    // A new folder gets its creation time and a sex-based emoji here.
                    // AddActionActivity receives it together with the action view model.
                    folderViewModel?.apply {
                        timestamp = System.currentTimeMillis()
                    }
                    folderViewModel?.apply {
                        emoji = FirebaseController.getRandomEmoji(folderViewModel?.sex)
                    }
                    startActivity(Intent(context, AddActionActivity::class.java)
                            .putExtra("actionExtra", actionViewModel)
                            .putExtra("folderExtra", folderViewModel))
                }
            } else if (TextUtils.isEmpty(folderViewModel?.sex)) {
                animSexRadioGroup()
            } else if (TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.nickname).text.trim())) {
                requireView().findViewById<EditText>(R.id.nickname).error = activity?.getString(
                        R.string.AddDiese_hint_nickname)
            }
        }
    }

    /**
     * Pulses the sex RadioGroup to draw attention to it: it grows to 1.1× on both axes, then
     * shrinks back to 1×. Each half runs for the configured duration, so the pulse takes twice
     * that long, and the phone vibrates for one duration.
     */
    fun animSexRadioGroup() {
        val animBloc1 = AnimatorSet()
        val translationBloc1X = ObjectAnimator
                .ofFloat(requireView().findViewById<RadioGroup>(R.id.sexe), "scaleX", 1f, 1.1f)
        val translationBloc1Y = ObjectAnimator
                .ofFloat(requireView().findViewById<RadioGroup>(R.id.sexe), "scaleY", 1f, 1.1f)

        val animBloc2 = AnimatorSet()
        val translationBloc2 = ObjectAnimator
                .ofFloat(requireView().findViewById<RadioGroup>(R.id.sexe), "scaleX", 1.1f, 1f)
        val translationBloc2Y = ObjectAnimator
                .ofFloat(requireView().findViewById<RadioGroup>(R.id.sexe), "scaleY", 1.1f, 1f)

        val duration = resources.getInteger(R.integer.floatingButtonAnimationDuration).toLong()

        translationBloc1X.duration = duration
        translationBloc1Y.duration = duration
        translationBloc2.duration = duration
        translationBloc2Y.duration = duration

        animBloc1.playTogether(translationBloc1X, translationBloc1Y)
        animBloc2.playTogether(translationBloc2, translationBloc2Y)
        val animSet = AnimatorSet()
        // play(animBloc1).before(animBloc2) makes the shrink start only after the grow ends.
        animSet.play(animBloc1).before(animBloc2)
        animSet.start()
        val v = activity?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        v.vibrate(duration)
    }

    /**
     * Left empty: all view lookups happen in onFulfillDisplayObjects through requireView().
     */
    override fun onRetrieveDisplayObjects(view: View) {
    }
}
