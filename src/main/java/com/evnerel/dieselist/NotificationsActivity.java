/*
 * Hosts a NotificationsFragment in PreferencesActivity, titled from Settings_notifications; its
 * tag is the same one PreferencesActivity.onCreate looks up before it creates a new fragment.
 */
package com.evnerel.dieselist;

import androidx.fragment.app.Fragment;

import com.evnerel.dieselist.fragment.NotificationsFragment;

public class NotificationsActivity extends PreferencesActivity {
    @Override
    public Fragment getFragment() {
        return new NotificationsFragment();
    }

    @Override
    public String getFragmentTitle() {
        return getString(R.string.Settings_notifications);
    }

    @Override
    public String getFragmentTag() {
        return "notification_fragment";
    }
}
