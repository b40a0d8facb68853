/*
 * Abstract base for preference screens. Subclasses supply the fragment, its title and its tag, and
 * this class places that fragment into fragmentContainer of diese_activity, styles the toolbar,
 * and sets up a dragger that enters from the top and cannot be slid. Nested PreferenceScreens
 * opened from the fragment arrive through onPreferenceStartScreen, which stacks a new fragment
 * rooted at that screen. Back goes through the dragger's closeActivity when a dragger exists. The
 * droid4me lifecycle hooks are empty, and the annotations turn off analytics and the loading and
 * error handling.
 */
package com.evnerel.dieselist;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.github.ppamorim.dragger.DraggerPosition;
import com.evnerel.dieselist.app.DieselistActivityAggregate;
import com.evnerel.dieselist.widget.DraggerView;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.analytics.AnalyticsLogger;
import com.smartnsoft.droid4me.ext.app.LoadingAndErrorInterceptor;
import com.smartnsoft.droid4me.support.v7.app.SmartAppCompatActivity;

@LifeCycle.BusinessObjectsRetrievalAsynchronousPolicyAnnotation
@AnalyticsLogger.AnalyticsDisabledLoggerAnnotation
@LoadingAndErrorInterceptor.LoadingAndErrorAnnotation(enabled = false, loadingEnabled = false)
public abstract class PreferencesActivity extends SmartAppCompatActivity<DieselistActivityAggregate> implements DieselistApplication.RequiresPinCode,
    PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    /**
     * Null when the layout has no draggerView; onBackPressed then falls back to the default
     * behaviour.
     */
    public DraggerView draggerView;

    private Toolbar toolbar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diese_activity);
        // Runs only on first creation; after a restore the FragmentManager recreates the fragment
        // itself, and replacing it again would discard that restored instance.
        if (savedInstanceState == null) {
            // Looks up the fixed tag "notification_fragment" rather than getFragmentTag(), so only
            // a subclass using that tag can reuse an existing fragment here.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("notification_fragment");
            if (fragment == null) {
                fragment = getFragment();
            }

            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentContainer, fragment, getFragmentTag());
            transaction.commit();
        }
        toolbar = findViewById(fr.evnerel.dieselist.R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
            toolbar.setTitle(getFragmentTitle());
            // Tints the back-arrow drawable white with SRC_ATOP so it matches the white title.
            final Drawable upArrow = ContextCompat.getDrawable(this, (R.drawable.ic_arrow_back));
            upArrow.setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            toolbar.setNavigationIcon(upArrow);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Routes the toolbar arrow through onBackPressed, so it also closes through
                    // the dragger when one exists.
                    onBackPressed();
                }
            });
        }
        draggerView = findViewById(fr.evnerel.dieselist.R.id.draggerView);
        if (draggerView != null) {
            draggerView.setDraggerPosition(DraggerPosition.TOP);
            draggerView.setRunAnimationOnFinishInflate(true);
            draggerView.setFriction(15);
            draggerView.setTension(80);
            draggerView.setSlideEnabled(false);
        }
    }

    @Override
    public boolean onPreferenceStartScreen(final PreferenceFragmentCompat caller, final PreferenceScreen pref) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // A new fragment whose ARG_PREFERENCE_ROOT is the key of the tapped screen makes
        // PreferenceFragmentCompat show that sub-screen as its root.
        Fragment fragment = getFragment();
        Bundle bundle = new Bundle();
        bundle.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.getKey());
        fragment.setArguments(bundle);
        // Uses add together with addToBackStack, so popping the stack brings back the parent
        // screen, which stays underneath.
        transaction.add(R.id.fragmentContainer, fragment, pref.getKey());
        transaction.addToBackStack(null);
        transaction.commit();

        // Returning true tells the caller that this activity handled the screen change.
        return true;
    }

    public abstract Fragment getFragment();

    public abstract String getFragmentTitle();

    public abstract String getFragmentTag();

    @Override
    public void onRetrieveDisplayObjects() {
    }

    @Override
    public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException {
    }

    @Override
    public void onSynchronizeDisplayObjects() {
    }

    @Override
    public void onFulfillDisplayObjects() {
    }

    @Override
    public void onBackPressed() {
        // When a dragger is present, back is handed to its closeActivity and the default back
        // handling is not called.
        if (draggerView != null) {
            draggerView.closeActivity();
        } else {
            super.onBackPressed();
        }
    }
}
