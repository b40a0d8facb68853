/*
 * Full-screen screen that hosts VideoFragment and, once the display objects are filled, hides the
 * status and navigation bars in sticky immersive mode.
 */
package com.evnerel.dieselist

import android.view.View
import com.evnerel.dieselist.fragment.VideoFragment
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations

@ActivityAnnotations.ActivityAnnotation(
        contentViewIdentifier = R.layout.video_activity,
        fragmentContainerIdentifier = R.id.fragmentContainer,
        fragmentClass = VideoFragment::class,
        actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle,
        actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp
)
class VideoActivity : DieselistActivity() {

    override fun onFulfillDisplayObjects() {
        super.onFulfillDisplayObjects()
        // Runs after the superclass has filled the display, so the bars are hidden once the
        // screen's content is in place.
        hideSystemUI()
    }

    //Hider l'activity en plein écran sans la barre de navigation
    private fun hideSystemUI() {
        // The three LAYOUT flags lay content out as if the bars were absent, so showing or hiding
        // them does not resize the video. IMMERSIVE_STICKY makes a swipe show the bars only
        // briefly before they hide again.
        this.window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    //Réaffiche les barres système en gardant la mise en page plein écran
    private fun showSystemUI() {
        // Keeping only the layout flags brings the bars back over the content while the layout
        // stays full screen.
        this.window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }
}
