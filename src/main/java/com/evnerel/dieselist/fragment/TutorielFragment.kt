/*
 * A tutorial screen with two rows that each open VideoActivity on a video, plus two labels that
 * show emoji icons. onRetrieveDisplayObjects finds the views and registers this fragment for
 * clicks. onFulfillDisplayObjects then sets the icon text through the application's emoji helper.
 * On a click, getVideoUrl builds the address from a base string resource, the device language and
 * a file name. The address is passed to VideoActivity under the videoUrlExtra key.
 */
package com.evnerel.dieselist.fragment

import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.evnerel.dieselist.DieselistApplication
import com.evnerel.dieselist.R
import com.evnerel.dieselist.VideoActivity
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations

@ActivityAnnotations.FragmentAnnotation(fragmentTitleIdentifier = R.string.Menu_tutorial, layoutIdentifier = R.layout.tutoriel_fragment, homeAsBack = true)
class TutorielFragment : DieselistFragment(), View.OnClickListener{

    private var welcome: View? = null
    private var addAction: View? = null
    private var iconTvTextView: TextView? = null
    private var iconListTextView: TextView? = null

    /**
     * Only defers to the superclass and adds nothing.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

    }

    override fun onRetrieveDisplayObjects(view: View) {
        welcome = view.findViewById(R.id.welcome_tuto)
        addAction= view.findViewById(R.id.add_action_tuto)
        iconTvTextView = view.findViewById(R.id.iconTv)
        iconListTextView = view.findViewById(R.id.iconList)
        // Safe calls mean a row missing from the layout gets no listener and cannot be clicked,
        // rather than throwing.
        welcome?.setOnClickListener(this)
        addAction?.setOnClickListener(this)
    }

    override fun onFulfillDisplayObjects() {

        // Each label is set only if it was found, and both texts pass through getEmojiCompat.
        iconTvTextView?.text = DieselistApplication.getEmojiCompat("\uD83D\uDCFA")
        iconListTextView?.text = DieselistApplication.getEmojiCompat("\uD83D\uDCC7")

    }

   /**
    * Both branches differ only in the file name given to getVideoUrl, and any other view is
    * ignored.
    */
   override fun onClick(view: View) {
        if (view === welcome) {
            val resources = resources
            val url = getVideoUrl(WELCOME_VIDEO_URL, resources)
            startActivity(Intent(activity, VideoActivity::class.java).putExtra("videoUrlExtra", url))
        } else if (view === addAction) {
            val resources = resources
            val url = getVideoUrl(ADD_ACTION_VIDEO_URL, resources)
            startActivity(Intent(activity, VideoActivity::class.java).putExtra("videoUrlExtra", url))
        }
    }

    companion object {
        /**
         * These are file names only, appended after the language folder by getVideoUrl.
         */
        const val WELCOME_VIDEO_URL = "welcome.mp4"
        const val ADD_ACTION_VIDEO_URL = "add_action.mp4"

        /**
         * Only French and English videos exist. Any other language falls back to English: "fr"
         * gives video/fr/welcome.mp4, and "de" gives video/en/welcome.mp4. A null name becomes the
         * text "null" in the path. The base address is the Tutorial_video_base_url setting.
         */
        fun getVideoUrl(name: String?, resources: Resources): String {
            // The language is read from the resources' configuration at call time, so it follows
            // the configuration current when the row is clicked.
            val locale = resources.configuration.locale
            val language = locale.language
            return resources.getString(R.string.Tutorial_video_base_url) + ((if ("fr" == language || "en" == language) language else "en") + "/" + name)
        }
    }
}
