/*
 * A settings screen that turns each row of its layout into one action on click. The framework
 * annotation supplies the title and layout. onRetrieveDisplayObjects finds the row views and
 * registers this fragment as their listener. onFulfillDisplayObjects then fills the version label,
 * so it must run after the lookup has set version. onClick compares the clicked view by identity
 * with the stored fields. A match opens an activity or an external page, or logs the user out.
 */
package com.evnerel.dieselist.fragment

import android.content.Intent
import android.net.Uri
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView

import com.evnerel.dieselist.AboutActivity
import com.evnerel.dieselist.AccountActivity
import com.evnerel.dieselist.DieselistApplication
import com.evnerel.dieselist.LockPassActivity
import com.evnerel.dieselist.NotificationsActivity
import com.evnerel.dieselist.R
import com.evnerel.dieselist.TutorielActivity
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations

@ActivityAnnotations.FragmentAnnotation(fragmentTitleIdentifier = R.string.Menu_Settings, layoutIdentifier = R.layout.settings)
open class SettingsFragment : DieselistFragment(), View.OnClickListener {

    private var notification: View? = null
    private var account: View? = null
    private var logout: View? = null
    private var version: TextView? = null
    private var termAndCondition: View? = null
    private var lockpass: View? = null
    private var tutorial:View? = null
    private var policy:View? = null


    override fun onRetrieveDisplayObjects(view: View) {
        notification = view.findViewById(R.id.notification)
        account = view.findViewById(R.id.account)
        lockpass = view.findViewById(R.id.lockpass)
        termAndCondition = view.findViewById(R.id.termAndCondition)
        tutorial = view.findViewById(R.id.tutorial)
        logout = view.findViewById(R.id.logout)
        policy = view.findViewById(R.id.policy)


        // The cast throws if the version id is missing or is not a TextView.
        version = view.findViewById<View>(R.id.version) as TextView

        // The !! calls throw if the layout lacks any of these ids, so every row must exist in
        // R.layout.settings.
        notification!!.setOnClickListener(this)
        account!!.setOnClickListener(this)
        lockpass!!.setOnClickListener(this)

        tutorial!!.setOnClickListener(this)
        termAndCondition!!.setOnClickListener(this)
        logout!!.setOnClickListener(this)
        policy!!.setOnClickListener(this)

    }

    override fun onFulfillDisplayObjects() {
        // The fixed version text is inserted into the Settings_version format string.
        version!!.text = getString(R.string.Settings_version, "4.1.16")
    }

    override fun onClick(view: View) {
        // Identity comparison works because the listener was registered on exactly these view
        // objects, and a view that matches no field does nothing.
        if (view === notification) {
            startActivity(Intent(activity, NotificationsActivity::class.java))
        } else if (view === account) {
            startActivity(Intent(activity, AccountActivity::class.java))
        }  else if (view === lockpass) {
            startActivity(Intent(activity, LockPassActivity::class.java))
        } else if (view === termAndCondition) {
            startActivity(Intent(activity, AboutActivity::class.java))
        }else if (view === policy) {
            // ACTION_VIEW hands the policy page to whichever app handles web addresses, not to an
            // activity of this app.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/static/confidential_policy.html")))

        }else if (view === tutorial) {
            startActivity(Intent(activity, TutorielActivity::class.java))
        }else if (view === logout) {
            // Logout receives the activity's default shared preferences.
            DieselistApplication.logOut(activity, PreferenceManager.getDefaultSharedPreferences(activity))
        }
    }

    companion object {

        const val PRIVACY_POLICY_EXTRA = "privacyPolicyExtra"
    }
}
