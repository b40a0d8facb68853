/*
 * Customises the rating popup of AbstractSmartAppRatingActivity: a first screen collects stars,
 * and a send button switches to a second screen whose texts depend on whether the rating reaches
 * the configured store threshold. The base class calls onRatingDone as stars change, which enables
 * the button and stores the value that the click handler and the support email read later.
 * Analytics events go to Answers under their name only.
 */
package com.evnerel.dieselist

import android.animation.Animator
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.TextView
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.smartnsoft.smartapprating.AbstractSmartAppRatingActivity
import com.smartnsoft.smartapprating.bo.Configuration
import java.util.Date

class DieselistAppRatingActivity : AbstractSmartAppRatingActivity() {

    /**
     * Kept so onRatingDone can enable or disable the button that setFirstScreenContent found.
     */
    private var send: TextView? = null
    /**
     * Latest star value from onRatingDone; stays 0 until the user rates.
     */
    private var rating: Float = 0.toFloat()
    /**
     * Assigned only in the send button's click handler, and createSupportEmailIntent reads
     * emailSubject, so that click has to happen first.
     */
    private lateinit var emailHeader: String
    private lateinit var emailSubject: String

    /**
     * The bundle is ignored and a null name logs nothing.
     */
    override fun sendAnalyticsEvent(eventName: String?, bundle: Bundle?) {
        if (eventName != null) {
            Answers.getInstance().logCustom(CustomEvent(eventName))
        }
    }

    /**
     * Date.toString uses its default format and the device time zone.
     */
    override fun getDateForAnalytics(): String {
        return Date().toString()
    }

    protected override fun setFirstScreenContent(configuration: Configuration) {

        setFirstScreenTitle(getString(R.string.starskit_mainTitle))
        setFirstScreenParagraph(getString(R.string.starskit_mainText))
        setFirstScreenLaterButtonText(getString(R.string.starskit_dislikeExitButton))

        send = findViewById<TextView>(R.id.send)

        send?.text = getString(R.string.starskit_mainActionButton)
        // Disabled until onRatingDone reports a rating above zero.
        send?.isEnabled = false

        send?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                emailHeader = resources.getString(R.string.starskit_email_header)
                emailSubject = resources.getString(R.string.starskit_email_object)
                // With a threshold of 4, a rating of 3.5 is sent as 3 and gets the negative texts,
                // while 4.0 gets the positive ones; the comparison uses the unrounded float.
                sendUserSetRating(rating.toInt())
                setSecondViewContent(configuration, rating >= configuration.minimumNumberOfStarBeforeRedirectToStore)

                // The first screen shrinks to nothing over the short animation time; only when
                // that ends is it hidden, and the second screen is shown and grown to full size
                // with an overshoot.
                firstScreen.animate().scaleX(0f).scaleY(0f).setDuration(resources.getInteger(android.R.integer.config_shortAnimTime).toLong()).setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {

                    }

                    override fun onAnimationEnd(animation: Animator) {
                        firstScreen.visibility = View.GONE
                        secondScreen.visibility = View.VISIBLE
                        secondScreen.animate().scaleX(1f).scaleY(1f).setDuration(resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()).setInterpolator(OvershootInterpolator()).start()
                    }

                    override fun onAnimationCancel(animation: Animator) {

                    }

                    override fun onAnimationRepeat(animation: Animator) {

                    }
                }).start()
            }
        })
    }

    protected override fun setSecondViewContent(configuration: Configuration?, isPositiveRating: Boolean) {
        if (isPositiveRating) {
            setSecondScreenTitle(getString(R.string.starskit_likeMainTitle))
            setSecondScreenParagraph(getString(R.string.starskit_likeMainText))
            setSecondScreenActionButtonText(getString(R.string.starskit_likeActionButton))
            setSecondScreenLaterButtonText(getString(R.string.starskit_likeExitButton))
        } else {
            setSecondScreenTitle(getString(R.string.starskit_dislikeMainTitle))
            setSecondScreenParagraph(getString(R.string.starskit_dislikeMainText))
            setSecondScreenActionButtonText(getString(R.string.starskit_dislikeActionButton))
            setSecondScreenLaterButtonText(getString(R.string.starskit_dislikeExitButton))
        }
    }

    override fun onRatingDone(rating: Float) {
        send?.isEnabled = rating > 0
        this.rating = rating
    }

    override fun createSupportEmailIntent(): Intent {
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.data = Uri.parse("mailto:") // only email apps should handle this
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(configuration.supportEmail))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject)
        // The body is the header string followed by the footer, filled with the truncated rating,
        // app version name, OS release, device model and network type.
        emailIntent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.starskit_email_header) + resources.getString(R.string.rating_email_footer_content, rating.toInt().toString(),
                configuration.versionName,
                Build.VERSION.RELEASE,
                Build.MODEL,
                getConnectivityNetworkType()))
        return emailIntent
    }

    override fun getLayoutId(): Int {
        return R.layout.apprating_popup_activity
    }

    override fun getVersionCode(): Int {
        // Hard-coded value rather than one read from the package.
        return 63
    }
}
