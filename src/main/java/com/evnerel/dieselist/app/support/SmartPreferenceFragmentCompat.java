/*
 * A preference fragment run by the droid4me framework: every life-cycle callback is forwarded to
 * one Droid4mizer, and every Smartable method delegates to it. Subclasses implement
 * onCreatePreferencesFix instead of onCreatePreferences and override only the framework steps they
 * need, since the four life-cycle steps have empty defaults.
 */
package com.evnerel.dieselist.app.support;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.preference.PreferenceFragmentCompat;

import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.AppPublics;
import com.smartnsoft.droid4me.app.Droid4mizer;
import com.smartnsoft.droid4me.app.Smartable;

/**
 * A preference fragment run by the framework, like the droid4me fragments: its life cycle goes through a
 * {@link Droid4mizer}. Subclasses declare their preferences in {@link #onCreatePreferencesFix(Bundle, String)}.
 */
public abstract class SmartPreferenceFragmentCompat<AggregateClass>
        extends PreferenceFragmentCompat
        implements Smartable<AggregateClass> {

    /**
     * One per fragment, built with this fragment so it can call back into the Smartable methods
     * below.
     */
    private final Droid4mizer<AggregateClass> droid4mizer = new Droid4mizer<>(this);

    public abstract void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey);

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // onCreatePreferences is final, so onCreatePreferencesFix is the only place subclasses
        // declare their preferences.
        onCreatePreferencesFix(savedInstanceState, rootKey);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The platform's onCreate is passed as a callback, so the Droid4mizer decides when it runs
        // during its own creation step.
        droid4mizer.onCreate(() -> super.onCreate(savedInstanceState), savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // On the way up (activity created, start, resume) the platform runs first and the
        // Droid4mizer second; on the way down (pause, stop, destroy) the order is reversed.
        super.onActivityCreated(savedInstanceState);
        droid4mizer.onActivityCreated();
    }

    @Override
    public void onStart() {
        super.onStart();
        droid4mizer.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        droid4mizer.onResume();
    }

    @Override
    public void onPause() {
        droid4mizer.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        droid4mizer.onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        droid4mizer.onDestroy();
        super.onDestroy();
    }

    /**
     * The empty defaults make each framework step optional for subclasses.
     */
    @Override
    public void onRetrieveDisplayObjects() {
    }

    @Override
    public void onRetrieveBusinessObjects()
            throws LifeCycle.BusinessObjectUnavailableException {
    }

    @Override
    public void onFulfillDisplayObjects() {
    }

    @Override
    public void onSynchronizeDisplayObjects() {
    }

    @Override
    public AggregateClass getAggregate() {
        return droid4mizer.getAggregate();
    }

    @Override
    public void setAggregate(AggregateClass aggregate) {
        droid4mizer.setAggregate(aggregate);
    }

    @Override
    public Handler getHandler() {
        return droid4mizer.getHandler();
    }

    @Override
    public SharedPreferences getPreferences() {
        return droid4mizer.getPreferences();
    }

    @Override
    public void registerBroadcastListeners(AppPublics.BroadcastListener[] broadcastListeners) {
        droid4mizer.registerBroadcastListeners(broadcastListeners);
    }

    @Override
    public boolean isFirstLifeCycle() {
        return droid4mizer.isFirstLifeCycle();
    }

    @Override
    public void refreshBusinessObjectsAndDisplay(boolean retrieveBusinessObjects, Runnable onOver, boolean immediately) {
        // The flags go through unchanged; DieselistFragmentAggregate's retry calls this with true,
        // null and false.
        droid4mizer.refreshBusinessObjectsAndDisplay(retrieveBusinessObjects, onOver, immediately);
    }

}
