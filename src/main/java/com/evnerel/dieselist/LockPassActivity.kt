/*
 * Settings screen that gives PreferencesActivity a new LockPassFragment, the lock-pass title
 * string and the fixed tag lockpass_fragment.
 */
package com.evnerel.dieselist

import androidx.fragment.app.Fragment
import com.evnerel.dieselist.fragment.LockPassFragment

class LockPassActivity : PreferencesActivity() {
    override fun getFragment(): Fragment = LockPassFragment()

    override fun getFragmentTitle(): String = this.getString(R.string.Settings_lockpass)

    override fun getFragmentTag(): String = "lockpass_fragment"

}
