/*
 * Settings screen for the lock code, built from the lockpass_fragment preference XML on a white
 * background. Its "change" entry opens PinCodeActivity in the ResetPin state. A static helper lets
 * other code read whether the lock is on from shared preferences.
 */
package com.evnerel.dieselist.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;

import com.evnerel.dieselist.PinCodeActivity;
import com.evnerel.dieselist.R;
import com.evnerel.dieselist.app.DieselistFragmentAggregate;
import com.evnerel.dieselist.app.support.SmartPreferenceFragmentCompat;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.AppPublics;
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations;
import com.smartnsoft.droid4me.ext.app.LoadingAndErrorInterceptor;

@ActivityAnnotations.FragmentAnnotation(fragmentTitleIdentifier = R.string.Settings_lockpass, layoutIdentifier = R.layout.badges_fragment,
        homeAsBack = true)
@LoadingAndErrorInterceptor.LoadingAndErrorAnnotation(enabled = true, loadingEnabled = false)
@LifeCycle.BusinessObjectsRetrievalAsynchronousPolicyAnnotation
@AppPublics.SendLoadingIntentAnnotation
public class LockPassFragment extends SmartPreferenceFragmentCompat<DieselistFragmentAggregate> {

    /**
     * Preference key of the on/off setting; isLockPassEnabled reads its value.
     */
    private final static String LOCKPASS = "lockpass";
    /**
     * Key that the preference XML must declare for the change entry; without it findPreference
     * returns null and the listener call fails.
     */
    private final static String LOCKPASS_CHANGE = "lockpass_change";


    public static boolean isLockPassEnabled(SharedPreferences prefs) {
        // A missing value counts as enabled, so the lock is on until the user turns it off.
        return prefs.getBoolean(LOCKPASS, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The background is painted on the view returned by the superclass, so the list draws on
        // white.
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.white));
        return view;
    }

    @Override
    public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {

        setPreferencesFromResource(R.xml.lockpass_fragment, rootKey);

        findPreference(LOCKPASS_CHANGE)
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The ResetPin state tells the PIN screen to set a new code.
                        startActivity(new Intent(getActivity(), PinCodeActivity.class).putExtra("statePinExtra",
                                PinCodeFragment.StatePinCode.ResetPin));
                        // Returning true marks the click as handled.
                        return true;
                    }
                });


    }

}
