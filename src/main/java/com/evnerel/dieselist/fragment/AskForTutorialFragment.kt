/*
 * Shows an offer to watch a tutorial video in one of two modes, chosen by a boolean extra on the
 * hosting activity's intent. In welcome mode, both buttons first reopen this same screen with the
 * extra set to false. Watching then plays the welcome video. Declining instead closes the dragger
 * view if there is one and sends a local close broadcast, which the listener returned by
 * getBroadcastListener answers by finishing the activity. In the other mode, both buttons store a
 * seen-tutorials flag in preferences: watching plays the add-action video and finishes the
 * activity two seconds later, while declining closes the dragger view.
 */
package com.evnerel.dieselist.fragment

import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.evnerel.dieselist.AskForTutorialActivity
import com.evnerel.dieselist.DieselistActivity
import com.evnerel.dieselist.DieselistApplication
import com.evnerel.dieselist.R
import com.evnerel.dieselist.VideoActivity
import com.smartnsoft.droid4me.app.AppPublics
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations
import com.smartnsoft.droid4me.support.v4.content.LocalBroadcastManager

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.ask_for_tutorial_fragment, fragmentTitleIdentifier = R.string.Menu_tutorial, homeAsBack = true)

class AskForTutorialFragment : DieselistFragment(), AppPublics.BroadcastListenerProvider {

    private var watch: Button? = null
    private var label: TextView? = null
    private var later: TextView? = null
    private var tutoIcon: TextView? = null

    // Read from the hosting activity's intent; selects the welcome video flow instead of the "add action" one
    private var isWelcomeMode = false

    companion object {
        /**
         * Preference key set to true on both non-welcome paths, whether the user watches or
         * declines.
         */
        const val HAVE_SEEN_TUTORIALS = "haveSeenTutorials"
        const val WELCOME_MODE_EXTRA = "welcomeModeExtra"
        const val CLOSE_ASK_FOR_TUTORIAL_ACTION = "closeAskForTutorialAction"
    }

    override fun onRetrieveDisplayObjects(view: View) {
        // With no activity or no extra, this falls back to false, so the add-action mode is the
        // default.
        isWelcomeMode = activity?.intent?.getBooleanExtra(WELCOME_MODE_EXTRA, false) ?: false
        watch = view.findViewById(R.id.watch)
        label = view.findViewById(R.id.labelWatch)
        later = view.findViewById(R.id.later)
        tutoIcon = view.findViewById(R.id.iconTuto)
        if (!isWelcomeMode) {
            label?.text = getString(R.string.Tutorial_watch_add_action_video)
            tutoIcon?.text = DieselistApplication.getEmojiCompat("📇")
        } else {
            tutoIcon?.text = DieselistApplication.getEmojiCompat("📺")
        }
        watch?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (isWelcomeMode) {
                    val videoUrl = TutorielFragment.getVideoUrl("welcome.mp4", resources)
                    // Started before the video, so the add-action offer sits under the video
                    // screen and comes next once the video closes.
                    startActivity(Intent(activity, AskForTutorialActivity::class.java).putExtra(WELCOME_MODE_EXTRA, false))
                    startActivity(Intent(activity, VideoActivity::class.java).putExtra("videoUrlExtra", videoUrl))
                    // Finish this screen once the video screen has had time to show up
                    handler.postDelayed(object : Runnable {
                        override fun run() {
                            activity?.finish()
                        }
                    }, 2000)
                } else {
                    val videoUrl = TutorielFragment.getVideoUrl("add_action.mp4", resources)
                    startActivity(Intent(activity, VideoActivity::class.java).putExtra("videoUrlExtra", videoUrl))
                    handler.postDelayed(object : Runnable {
                        override fun run() {
                            activity?.finish()
                        }
                    }, 2000)
                    // The flag is written right after the delayed finish is queued; commit writes
                    // it synchronously, before the two seconds pass.
                    preferences.edit().putBoolean(HAVE_SEEN_TUTORIALS, true).commit()
                }
            }
        })
        later?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (isWelcomeMode) {
                    startActivity(Intent(activity, AskForTutorialActivity::class.java).putExtra(WELCOME_MODE_EXTRA, false))
                    // The cast requires the host to be a DieselistActivity; any other host makes
                    // it throw ClassCastException.
                    if ((activity as DieselistActivity).draggerView != null) {
                        (activity as DieselistActivity).draggerView?.closeActivity()
                    }
                    // The listener provided below receives this action and finishes the activity
                    // that hosts this fragment.
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent(CLOSE_ASK_FOR_TUTORIAL_ACTION))
                } else {
                    preferences.edit().putBoolean(HAVE_SEEN_TUTORIALS, true).commit()
                    if ((activity as DieselistActivity).draggerView != null) {
                        (activity as DieselistActivity).draggerView?.closeActivity()
                    }
                }


            }
        })
    }

    override fun onFulfillDisplayObjects() {
    }

    override fun onBackPressed(): Boolean {
        return true
    }

    override fun getBroadcastListener(): AppPublics.BroadcastListener {
        return object : AppPublics.BroadcastListener {
            override fun getIntentFilter(): IntentFilter {
                val filter = IntentFilter()
                filter.addAction(CLOSE_ASK_FOR_TUTORIAL_ACTION)
                return filter
            }

            override fun onReceive(intent: Intent) {
                // The filter registers only this action, but the check keeps any other intent from
                // finishing the activity.
                if (CLOSE_ASK_FOR_TUTORIAL_ACTION == intent.action) {
                    activity?.finish()
                }
            }
        }
    }
}
