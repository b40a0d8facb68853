/*
 * Hooks into the droid4me lifecycle interceptor to create Dieselist activity and fragment
 * aggregates, drive each fragment's pull-to-refresh spinner from loading broadcasts, and track
 * whether the app is in the background. Fragment onCreate events register a loading listener,
 * while activity-level onStart and onStop events go to a BackgroundDetectorHandler and record the
 * latest activity. That handler calls back onAppGoesToBackground and onAppGoesToForeground, which
 * update the user's chat presence node in Firebase. On return to the foreground, a pin code screen
 * may cover lastActivity, either as a separate activity or as a fragment added to its decor view.
 */
package com.evnerel.dieselist.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.evnerel.dieselist.AbstractDieselistActivity;
import com.evnerel.dieselist.ActionDetailActivity;
import com.evnerel.dieselist.AddActionActivity;
import com.evnerel.dieselist.DieselistApplication;
import com.evnerel.dieselist.LogInActivity;
import com.evnerel.dieselist.PinCodeActivity;
import com.evnerel.dieselist.fragment.DieselistFragment;
import com.evnerel.dieselist.fragment.LockPassFragment;
import com.evnerel.dieselist.fragment.PinCodeFragment;
import com.smartnsoft.backgrounddetector.BackgroundDetectorCallback;
import com.smartnsoft.backgrounddetector.BackgroundDetectorHandler;
import com.smartnsoft.droid4me.app.ActivityController;
import com.smartnsoft.droid4me.app.AppPublics;
import com.smartnsoft.droid4me.app.SmartApplication;
import com.smartnsoft.droid4me.app.Smartable;
import com.smartnsoft.droid4me.ext.app.ActivityAggregate;
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations;
import com.smartnsoft.droid4me.ext.app.ActivityInterceptor;
import com.smartnsoft.droid4me.ext.app.FragmentAggregate;

import fr.evnerel.dieselist.R;

/* This class intercept life cycle of activities, fragments and view.
 */
public final class DieselistInterceptor extends ActivityInterceptor  implements BackgroundDetectorHandler.OnVisibilityChangedListener{
    /**
     * Tag of the pin fragment, looked up in showPinCode so that a second one is never added on top
     * of the first.
     */
    public static final String PIN_CODE_TAG = "PIN_CODE";

    /**
     * Generated once per class load and given to the full-window container that showPinCode adds
     * to the decor view.
     */
    private static final int PASS_CODE_ID = ViewCompat.generateViewId();

    /**
     * A single field shared by all fragments: every fragment onCreate overwrites it, and every
     * loading listener can set it to true.
     */
    private boolean displayLoadingViewNextTime;

    private boolean isInBackground;
    private Activity lastActivity;
    private DatabaseReference user;
    /**
     * Receives the start and stop calls from onLifeCycleEvent and reports visibility changes back
     * to this listener.
     */
    private BackgroundDetectorHandler backgroundDetectorHandler = new BackgroundDetectorHandler(new BackgroundDetectorCallback(1,this));

    /**
     * Passed to the background detector on each activity start and stop.
     */
    private final Context context;

    public DieselistInterceptor(Context context) {
        this.context = context;
    }

    @Override
    protected ActivityAggregate<? extends SmartApplication> instantiateActivityAggregate(Activity activity, Smartable smartable, ActivityAnnotations.ActivityAnnotation annotation) {
        return new DieselistActivityAggregate(activity, smartable, annotation);
    }

    @Override
    protected FragmentAggregate<? extends SmartApplication, ? extends Activity> instantiateFragmentAggregate(Smartable smartable, ActivityAnnotations.FragmentAnnotation annotation) {
        return new DieselistFragmentAggregate(smartable, annotation);
    }

    @Override
    public void onLifeCycleEvent(final Activity activity, Object component, InterceptorEvent event) {
        super.onLifeCycleEvent(activity, component, event);
        // A non-null component is a fragment event; a null component is an activity-level event.
        if (component != null) {
            if (event == InterceptorEvent.onCreate) {
                Smartable smartable = (Smartable) component;
                if (component instanceof DieselistFragment) {
                    final DieselistFragment fragment = (DieselistFragment) component;
                    final DieselistFragmentAggregate mAggregate = fragment.getAggregate();
                    // Turns off the framework loading view, so loading is shown only through the
                    // SwipeRefreshLayout below.
                    mAggregate.getLoadingErrorAndRetryAggregate().doNotDisplayLoadingViewNextTime();
                    final boolean firstLifeCycle = smartable.isFirstLifeCycle();
                    // True on the first life cycle, which lets the spinner follow loading at once
                    // if the aggregate's swipe flag is already set.
                    displayLoadingViewNextTime = firstLifeCycle;
                    smartable.registerBroadcastListeners(new AppPublics.BroadcastListener[]{new AppPublics.LoadingBroadcastListener(activity, component) {
                        @Override
                        protected void onLoading(boolean isLoading) {
                            // Unless both flags are set, loading only arms them when it ends, so
                            // the next load drives the spinner. Example: with the flag false, the
                            // first load ending sets both flags, and a later onLoading(true) shows
                            // the spinner.
                            if (!displayLoadingViewNextTime || !mAggregate.isDoNotDisplaySwipeRefresh()) {
                                if (!isLoading) {
                                    DieselistInterceptor.this.displayLoadingViewNextTime = true;
                                    mAggregate.setDoNotDisplaySwipeRefresh(true);
                                }
                            } else {
                                // The view is null once the fragment's view is gone, and the
                                // layout may lack the id, so either case leaves the spinner alone.
                                View fragmentView = fragment.getView();
                                if (fragmentView != null) {
                                    View swipeRefreshLayout = fragmentView.findViewById(R.id.swipeRefreshLayout);
                                    if (swipeRefreshLayout != null) {
                                        ((SwipeRefreshLayout) swipeRefreshLayout).setRefreshing(isLoading);
                                    }
                                }
                            }
                        }

                        @Override
                        public IntentFilter getIntentFilter() {
                            // Keeps the loading actions from super and adds one more action, which
                            // onReceive handles.
                            IntentFilter intentFilter = super.getIntentFilter();
                            intentFilter.addAction("loogedOutAction\ufe0f\ufe0f");
                            return intentFilter;
                        }

                        @Override
                        public void onReceive(Intent intent) {
                            super.onReceive(intent);
                            if ("loogedOutAction\ufe0f\ufe0f".equals(intent.getAction())) {
                                // Finishes the whole hosting activity, not only the fragment.
                                activity.finish();
                            }
                        }
                    }});
                }
            }
        } else {
            // The detector counts starts and stops to decide whether any activity is visible.
            if (event == InterceptorEvent.onStart) {
                backgroundDetectorHandler.onActivityResumed(context);
            }
            else if (event == InterceptorEvent.onStop) {
                backgroundDetectorHandler.onActivityPaused(context);
            }
            // Every activity-level event updates this field, so it holds the activity of the
            // latest such event.
            lastActivity = activity;
        }
    }

    @Override
    public void onAppGoesToBackground(Context context) {
        if (log.isDebugEnabled()) {
            log.debug("onAppGoesToBackground");
        }
        isInBackground = true;
        DieselistApplication.setIsAppOnBackground(true);
        // Built on each call, keyed on the user id stored at that moment, so that a user who logs
        // in after another in the same process gets his own presence.
        user = FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("users").child(String.valueOf(LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(context))));
        // ServerValue.TIMESTAMP is replaced by the database server with the time of the write, so
        // the timestamp does not depend on the device clock.
        user.child("is_online").setValue(false);
        user.child("timestamp").setValue(ServerValue.TIMESTAMP);
    }

    @Override
    public void onAppGoesToForeground(Context context) {
        if (log.isDebugEnabled()) {
            log.debug("onAppGoesToForeground");
        }
        // Same presence path as in onAppGoesToBackground, rebuilt for the user id stored now.
        user = FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("users").child(String.valueOf(LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(context))));
        user.child("is_online").setValue(true);
        DieselistApplication.setIsAppOnBackground(false);
        isInBackground = false;
        // No pin is asked for unless one has been saved.
        if (PinCodeFragment.hasSavedPin(PreferenceManager.getDefaultSharedPreferences(context))) {
            // The last activity must be an AbstractDieselistActivity that requires a pin, must not
            // be marked NoRequirePinCode, and must have lock pass enabled in its preferences.
            if (lastActivity != null && lastActivity instanceof AbstractDieselistActivity) {
                if (((AbstractDieselistActivity) lastActivity).isRequirePinCodeEnable) {
                    if (lastActivity == null || !(lastActivity instanceof DieselistApplication.NoRequirePinCode) && LockPassFragment.isLockPassEnabled(PreferenceManager.getDefaultSharedPreferences(lastActivity))) {
                        // These two screens get a full PinCodeActivity with back disabled.
                        // FLAG_ACTIVITY_NEW_TASK is needed because the callback context need not
                        // be an Activity.
                        if (lastActivity != null && (lastActivity instanceof AddActionActivity || lastActivity instanceof ActionDetailActivity)) {
                            Intent intent = new Intent(context, PinCodeActivity.class);
                            intent.putExtra("canPressBackExtra", false);
                            intent.putExtra("isGoingFromBackgroundExtra", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } else {
                            // Any other screen gets the pin fragment laid over its own window.
                            showPinCode(context, lastActivity);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a PinCodeFragment in a new full-window FrameLayout on the activity's decor view, unless
     * a fragment tagged PIN_CODE is already present. The activity must be a FragmentActivity.
     */
    public static void showPinCode(Context context, Activity activity) {
        try {
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            // The decor view's top child. When the decor has no children, this is null and nothing
            // is shown.
            View child = decor.getChildAt(decor.getChildCount() - 1);
            FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            if (child != null && fragmentManager.findFragmentByTag(PIN_CODE_TAG) == null) {
                FrameLayout decorChild = new FrameLayout(context);
                decorChild.setId(PASS_CODE_ID);
                // The container covers the whole window.
                decor.addView(decorChild, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Slides the pin screen in from the bottom and out the same way.
                ft.setCustomAnimations(com.evnerel.dieselist.R.anim.slide_in_from_bottom, com.evnerel.dieselist.R.anim.slide_out_from_bottom);
                PinCodeFragment pinCodeFragment = new PinCodeFragment();
                Bundle params = new Bundle();
                // Tells the fragment that it sits in the decor view rather than in
                // PinCodeActivity.
                params.putBoolean("isFromDecorViewExtra", true);
                pinCodeFragment.setArguments(params);
                // The back stack entry lets the overlay be popped. commitAllowingStateLoss
                // tolerates a commit after the activity has saved its state, but the fragment is
                // then not restored with it.
                ft.add(PASS_CODE_ID, pinCodeFragment,PIN_CODE_TAG).addToBackStack(null).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            // Any failure, such as a cast error when the activity is not a FragmentActivity, is
            // logged and reported instead of being thrown.
            if (log.isErrorEnabled()) {
                log.error("An error occurred while try to show the pin code fragment");
            }
            ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, e);
        }
    }

    /**
     * Reflects the latest visibility callback, and is false before the first one.
     */
    public boolean isInBackground() {
        return isInBackground;
    }
}
