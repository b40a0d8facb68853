package com.evnerel.dieselist

import androidx.fragment.app.Fragment
import com.evnerel.dieselist.fragment.LockPassFragment

/**
 * A settings screen. Each read of fragment builds a new LockPassFragment.
 */
class LockPassActivity : PreferencesActivity() {
    override val fragment: Fragment
        get() = LockPassFragment()

    override val fragmentTitle: String
        get() = this.getString(R.string.Settings_lockpass)

    override val fragmentTag: String
        get() = "lockpass_fragment"

}
