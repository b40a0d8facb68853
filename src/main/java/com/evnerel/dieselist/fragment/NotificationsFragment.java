/*
 * Notification settings screen, built entirely from the notification_fragment preference XML, with
 * no code of its own beyond loading it.
 */
package com.evnerel.dieselist.fragment;

import android.os.Bundle;

import com.evnerel.dieselist.R;
import com.evnerel.dieselist.app.DieselistFragmentAggregate;
import com.evnerel.dieselist.app.support.SmartPreferenceFragmentCompat;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.AppPublics;
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations;
import com.smartnsoft.droid4me.ext.app.LoadingAndErrorInterceptor;

@ActivityAnnotations.FragmentAnnotation(fragmentTitleIdentifier = R.string.Badges_title, layoutIdentifier = R.layout.badges_fragment,
        homeAsBack = true)
@LoadingAndErrorInterceptor.LoadingAndErrorAnnotation(enabled = true, loadingEnabled = false)
@LifeCycle.BusinessObjectsRetrievalAsynchronousPolicyAnnotation
@AppPublics.SendLoadingIntentAnnotation
public class NotificationsFragment extends SmartPreferenceFragmentCompat<DieselistFragmentAggregate> {

    /**
     * Public tag that other code can use when adding or finding this fragment.
     */
    public static final String FRAGMENT_TAG = "notification_fragment";

    @Override
    public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.notification_fragment, rootKey);
    }

}
